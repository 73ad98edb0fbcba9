/*
 * Stores one payment as a Halo extension resource: the caller's order details, what the payment
 * system returned (trade number, payment URL, QR content, page HTML), and the current status.
 * Lombok generates getters, setters that return this so calls can be chained, and both
 * constructors. The GVK annotation registers the type under group payment.melvitro.site, version
 * v1alpha1, kind PaymentInfo.
 */
package site.melvitro.core.payment.scheme;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;
import static java.lang.Boolean.FALSE;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

import site.melvitro.core.payment.enums.PaymentChannel;
import site.melvitro.core.payment.enums.PaymentStatus;
import site.melvitro.core.payment.enums.PaymentType;
import site.melvitro.core.payment.model.AdditionalData;

/**
 * Equality and hash codes include the fields inherited from AbstractExtension, not only the
 * payment fields below.
 */
@EqualsAndHashCode(callSuper = true)
@Data
@Accessors(chain = true)
@AllArgsConstructor
@NoArgsConstructor
@GVK(group = "payment.melvitro.site", version = "v1alpha1", kind = "PaymentInfo", plural = "paymentInfos", singular = "paymentInfo")
public class PaymentInfo extends AbstractExtension {
  private static final String PAYMENT_INFO_EXTENSION_NAME = "paymentInfo-";

  @Schema(description = "支付ID, 唯一标识 对应 out_trade_no", requiredMode = REQUIRED)
  private String paymentId;

  @Schema(description = "订单ID, 传入的三方订单ID", requiredMode = REQUIRED)
  private String orderId;

  @Schema(description = "对接平台", requiredMode = REQUIRED)
  private String platform;

  @Schema(description = "交易号, 支付系统返回的交易号 微信支付: 微信订单号 支付宝支付: 支付宝订单号")
  private String tradeNo;

  @Schema(description = "支付类型", requiredMode = REQUIRED)
  private PaymentType paymentType;

  /**
   * Lombok's equals compares this with BigDecimal.equals, which also checks scale, so 10.0 and
   * 10.00 make two records unequal.
   */
  @Schema(description = "支付金额, 10.00", requiredMode = REQUIRED)
  private BigDecimal paymentAmount;

  @Schema(description = "订单标题", requiredMode = REQUIRED)
  private String subject;

  @Schema(description = "订单附加信息")
  private String body;

  @Schema(description = "支付地址")
  private String paymentUrl;

  @Schema(description = "二维码内容")
  private String qrCodeContent;

  @Schema(description = "支付页面内容, 支付页面的HTML内容")
  private String paymentPageContent;

  @Schema(description = "通知地址, 支付成功后通知的地址")
  private String notifyUrl;

  @Schema(description = "前端返回 URL （支付成功后跳转的页面）")
  private String returnUrl;

  @Schema(description = "用户ID, 对应用户系统中的用户ID")
  private String userId;

  @Schema(description = "客户端IP")
  private String clientIp;

  @Schema(description = "支付账号, 对应用户系统中的支付账号")
  private String paymentAccount;

  @Schema(description = "支付渠道")
  private PaymentChannel paymentChannel;

  @Schema(description = "支付状态 UNPAID: 未支付 SUCCESS: 支付成功 FAILED: 支付失败 PAYING: 支付中", requiredMode = REQUIRED)
  private PaymentStatus paymentStatus;

  /**
   * Both times are plain strings, so this class enforces no date format.
   */
  @Schema(description = "支付时间")
  private String paymentTime;

  @Schema(description = "创建时间", requiredMode = REQUIRED)
  private String createTime;

  /**
   * Only the no-arg constructor keeps this FALSE default; the all-args constructor stores whatever
   * value it is given, null included.
   */
  @Schema(description = "是否支付成功后显示额外的业务扩展字段")
  private Boolean enabledSucceedShow = FALSE;

  @Schema(description = "额外的业务扩展字段")
  private AdditionalData additionalData;
}
