package com.jalrivio.ruskin.data.mlm;

/**
 * Two MLM configuration modes; ConfigurationProperties defaults to STANDARD.
 */
public enum MLMConfigurationType {
    STANDARD,
    POLLING
}
