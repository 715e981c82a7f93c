package com.jalrivio.ruskin.data.mlm;

/**
 * Common view of an MLM operation's progress: status text, a type and a running flag.
 */
public interface IMLMReport {
    public String getStatus();

    public Object getType();

    public boolean isRunning();
}
