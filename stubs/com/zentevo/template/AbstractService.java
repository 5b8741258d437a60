/* Stand-in for the framework that hosts the ActivePages service. */
package com.zentevo.template;

import com.zentevo.data.Data;
import com.zentevo.data.IMultiData;
import com.zentevo.framework.IService;
import com.zentevo.framework.TFProcess;
import com.zentevo.framework.TechnicalException;
import com.zentevo.operatingmode.OperatingModeException;
import com.zentevo.orb.space.StateEvent;

import org.apache.log4j.Category;

/**
 * A service of the process: a plain one has variables and no code of its own.
 */
public class AbstractService implements IService {
  protected String name;
  protected IMultiData config;

  private static final Category cat=Category.getInstance(AbstractService.class.getName());

  /** called by the host before init() */
  public void configure(String name, IMultiData config){
    this.name=name;
    this.config=config;
  }

  public void init() throws OperatingModeException, TechnicalException {
    TFProcess.getProcess().getFinder().register(name,this);
  }

  public void start() throws OperatingModeException, TechnicalException {
    TFProcess.getProcess().getChannel().publish(new StateEvent(name,"STARTED"));
  }

  public void stop() throws OperatingModeException, TechnicalException {
    TFProcess.getProcess().getChannel().publish(new StateEvent(name,"STOPPED"));
  }

  public void run(){
  }

  public void setStringValue(String variable, String value){
    TFProcess.getProcess().getChannel().publish(name+"."+variable,new Data(value));
  }

  protected void addStatistic(int nb, String statName, String value){
    cat.info(name+" statistic "+nb+" '"+statName+"' : "+value);
  }
}
