package site.melvitro.core.setting;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

import site.melvitro.core.annotation.GroupName;

/**
 * 支付配置。
 */
@Data
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
@GroupName("payment")
public class PaymentCoreSetting {
    /**
     * 支付槽位配置。
     */
    private Map slots;

    /**
     * 是否远程调用支付 API。
     */
    private Boolean remotePayEnable;

    /**
     * 远程支付 API 地址。
     */
    private String payApiUrl;

    /**
     * 远程支付 API 令牌。
     */
    private String payApiToken;
}
