/* Stand-in for the framework that hosts the ActivePages service. */
package com.zentevo.orb.space;

import java.util.EventObject;

/**
 * The state of a service, published on the topic of its name.
 */
public class StateEvent extends EventObject {
  private String state;

  public StateEvent(Object source, String state){
    super(source);
    this.state=state;
  }

  public String getState(){
    return state;
  }
}
