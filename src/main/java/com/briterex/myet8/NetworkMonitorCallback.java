/*
 * Declares one no-argument callback method that implementers provide.
 */
package com.briterex.myet8;

interface NetworkMonitorCallback{
    public void callback();
}
