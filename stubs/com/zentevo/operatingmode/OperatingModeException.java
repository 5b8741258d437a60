/* Stand-in for the framework that hosts the ActivePages service. */
package com.zentevo.operatingmode;

public class OperatingModeException extends Exception {
}
