/* Stand-in for the framework that hosts the ActivePages service. */
package com.zentevo.directory;

import com.zentevo.framework.IService;

import java.util.HashMap;

/**
 * The process's directory of services.
 */
public class Finder {
  private HashMap services=new HashMap();

  /** @return the service of that name, null when unknown */
  public synchronized IService getObject(String name){
    return (IService)services.get(name);
  }

  public synchronized void register(String name, IService service){
    services.put(name,service);
  }
}
