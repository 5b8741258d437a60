/* Stand-in for the framework that hosts the ActivePages service. */
package com.zentevo.orb.space;

import com.zentevo.data.IData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Publish/subscribe of topics within the process. A topic keeps its last value,
 * an IData or a StateEvent, which a new subscriber receives at once.
 */
public class Channel {
  private HashMap lastValues=new HashMap();
  private ArrayList subscriptions=new ArrayList();

  /** The stand-in has one delivery mode: mode is ignored. */
  public synchronized ISubscriber subscribe(String[] topics, int mode, ValueListenerSupport listener){
    Subscription subscription=new Subscription(topics,listener);
    subscriptions.add(subscription);
    for (int i=0;i<topics.length;i++)
      deliver(listener,topics[i],lastValues.get(topics[i]),true);
    return subscription;
  }

  public synchronized void unSubscribe(ISubscriber subscriber){
    subscriptions.remove(subscriber);
  }

  public void publish(String topic, IData data){
    dispatch(topic,data);
  }

  public void publish(StateEvent event){
    dispatch(event.getSource().toString(),event);
  }

  private synchronized void dispatch(String topic, Object value){
    lastValues.put(topic,value);
    for (Iterator iterator=subscriptions.iterator();iterator.hasNext();){
      Subscription subscription=(Subscription)iterator.next();
      if (subscription.topics.contains(topic))
        deliver(subscription.listener,topic,value,false);
    }
  }

  private void deliver(ValueListenerSupport listener, String topic, Object value, boolean init){
    if (value instanceof StateEvent){
      if (init)
        listener.initStateChanged((StateEvent)value);
      else
        listener.stateChanged((StateEvent)value);
    } else if (value!=null){
      if (init)
        listener.initValueChange((IData)value,topic);
      else
        listener.valueChange((IData)value,topic);
    }
  }

  private static class Subscription implements ISubscriber {
    private final Set topics;
    private final ValueListenerSupport listener;

    private Subscription(String[] topics, ValueListenerSupport listener){
      this.topics=new HashSet(Arrays.asList(topics));
      this.listener=listener;
    }
  }
}
