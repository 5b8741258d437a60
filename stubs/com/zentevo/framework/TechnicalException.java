/* Stand-in for the framework that hosts the ActivePages service. */
package com.zentevo.framework;

public class TechnicalException extends Exception {
}
