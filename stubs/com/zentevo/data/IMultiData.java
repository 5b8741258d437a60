/* Stand-in for the framework that hosts the ActivePages service. */
package com.zentevo.data;

import java.util.Map;

public interface IMultiData {
  Object getData(String name);

  Map getMap();
}
