/* Stand-in for the framework that hosts the ActivePages service. */
package com.zentevo.framework;

public interface IService {
  void setStringValue(String name, String value);
}
