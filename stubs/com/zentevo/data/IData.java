/* Stand-in for the framework that hosts the ActivePages service. */
package com.zentevo.data;

public interface IData {
  String getString();
}
