/* Stand-in for the framework that hosts the ActivePages service. */
package com.zentevo.data;

import java.util.HashMap;
import java.util.Map;

/**
 * A map of names to Strings (leaves) or MultiData (nested).
 */
public class MultiData implements IMultiData {
  private HashMap map=new HashMap();

  /** @return the leaf of that name, null when absent */
  public String getString(String name){
    return (String)map.get(name);
  }

  public int getInt(String name){
    return Integer.parseInt(getString(name));
  }

  public Object getData(String name){
    return map.get(name);
  }

  /** @return the live map, which a loader fills */
  public Map getMap(){
    return map;
  }
}
