/*
 * Stand-in for the Crashlytics crash-reporting kit, which no registry here serves. It reports
 * nothing: it only lets GlobalAssistant hand it to Fabric.with as the real kit would be.
 */
package com.crashlytics.android;

public class Crashlytics {
}
