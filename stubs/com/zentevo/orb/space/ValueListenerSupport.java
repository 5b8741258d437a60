/* Stand-in for the framework that hosts the ActivePages service. */
package com.zentevo.orb.space;

import com.zentevo.data.IData;

/**
 * Receives what a Channel delivers: the last value of a topic at subscription
 * (init callbacks), then each later one (change callbacks).
 */
public abstract class ValueListenerSupport {
  public void initValueChange(IData data, String topic) {
  }

  public void valueChange(IData data, String topic) {
  }

  public void initStateChanged(StateEvent event) {
  }

  public void stateChanged(StateEvent event) {
  }
}
