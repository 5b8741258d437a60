/* Stand-in for the framework that hosts the ActivePages service. */
package com.zentevo.framework;

import com.zentevo.data.MultiData;
import com.zentevo.directory.Finder;
import com.zentevo.orb.space.Channel;
import com.zentevo.template.AbstractService;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.Level;

/**
 * The process that hosts the services: one per JVM.
 */
public class TFProcess {
  private static final TFProcess process=new TFProcess();
  private static final Category cat=Category.getInstance(TFProcess.class.getName());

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

  /**
   * Starts the services of the properties file args[0]: each key is split on '.'
   * into nested MultiData; each top-level name is a service whose CLASS key names
   * its class. Stops them all when the JVM shuts down (Ctrl-C).
   */
  public static void main(String[] args) throws Exception {
    BasicConfigurator.configure();
    Category.getRoot().setLevel(Level.INFO);

    Properties properties=new Properties();
    FileInputStream in=new FileInputStream(args[0]);
    properties.load(in);
    in.close();
    MultiData configs=new MultiData();
    for (Iterator iterator=properties.keySet().iterator();iterator.hasNext();){
      String key=(String)iterator.next();
      String[] names=key.split("\\.");
      MultiData data=configs;
      for (int i=0;i<names.length-1;i++){
        MultiData nested=(MultiData)data.getData(names[i]);
        if (nested==null){
          nested=new MultiData();
          data.getMap().put(names[i],nested);
        }
        data=nested;
      }
      data.getMap().put(names[names.length-1],properties.getProperty(key));
    }

    final ArrayList services=new ArrayList();
    for (Iterator iterator=configs.getMap().keySet().iterator();iterator.hasNext();){
      String name=(String)iterator.next();
      MultiData config=(MultiData)configs.getData(name);
      AbstractService service=(AbstractService)Class.forName(config.getString("CLASS")).newInstance();
      service.configure(name,config);
      service.init();
      services.add(service);
    }
    for (Iterator iterator=services.iterator();iterator.hasNext();)
      ((AbstractService)iterator.next()).start();

    Runtime.getRuntime().addShutdownHook(new Thread(){
      public void run() {
        for (Iterator iterator=services.iterator();iterator.hasNext();){
          try {
            ((AbstractService)iterator.next()).stop();
          } catch (Exception e) {
            cat.error("could not stop a service",e);
          }
        }
      }
    });

    for (Iterator iterator=services.iterator();iterator.hasNext();)
      ((AbstractService)iterator.next()).run();
  }
}
