/*
 * Three registration states as plain constants, with no fields or behavior.
 */
package site.melvitro.core.provider;

public enum ProviderRegistrationStatus {
    UNKNOWN, DISABLED, UNVERIFIED
}
