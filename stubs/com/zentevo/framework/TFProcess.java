/* Stand-in for the framework that hosts the ActivePages service. */
package com.zentevo.framework;

import com.zentevo.directory.Finder;
import com.zentevo.orb.space.Channel;

/**
 * The process that hosts the services: one per JVM.
 */
public class TFProcess {
  private static final TFProcess process=new TFProcess();

  private Finder finder=new Finder();
  private Channel channel=new Channel();

  public static TFProcess getProcess(){
    return process;
  }

  public Finder getFinder(){
    return finder;
  }

  public Channel getChannel(){
    return channel;
  }
}
