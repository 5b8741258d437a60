/* Stand-in for the framework that hosts the ActivePages service. */
package com.zentevo.data;

/**
 * One String value, as published on a topic.
 */
public class Data implements IData {
  private String value;

  public Data(String value){
    this.value=value;
  }

  public String getString(){
    return value;
  }
}
