/*
 * Turns a page's BASE64-encoded content into an ordered list of text segments. Each brace entry
 * that passes thisSeemsToBeAVariable becomes an empty slot, and the slots are then kept filled
 * with HTML-escaped values of the named variables. The constructor builds text and objectIndex.
 * subscribeAll registers the Updater for every variable name on the process channel; its
 * callbacks, like localUpdate, write into the slot positions listed in objectIndex. getContent
 * joins the segments, so it shows the latest value written into each slot, and unsubscribeAll
 * hands back the subscriber that subscribeAll stored.
 */
package com.zentevo.services.activepages;

import com.zentevo.data.IData;
import com.zentevo.data.IMultiData;
import com.zentevo.data.MultiData;
import com.zentevo.framework.TFProcess;
import com.zentevo.orb.space.ISubscriber;
import com.zentevo.orb.space.StateEvent;
import com.zentevo.orb.space.ValueListenerSupport;
import com.zentevo.util.BASE64Decoder;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * ActivePage class
 * This object represents an Active Page. It hosts a vector filled with the text elements
 * of the Active Page. Each text element can be either a static string or a variable.
 */
public class ActivePage {
  private Updater updater;
  /**
   * Ordered page segments: static text, brace entries kept as literal text, and variable slots.
   * Joining them in order yields the page.
   */
  private Vector text=new Vector();
  /**
   * Maps each variable name to a Vector of Integer positions in text. It is package visible
   * because Server checks request keys against it before setting a value.
   */
  Hashtable objectIndex=new Hashtable();
  /**
   * Set by subscribeAll and passed back to the channel by unsubscribeAll.
   */
  private ISubscriber subscriber;
  private BASE64Decoder decoder=new BASE64Decoder();
  private static final Category cat=Category.getInstance(ActivePage.class.getName());
  boolean isDebug=cat.isDebugEnabled();
 
  ActivePage(String pageName,IMultiData pageData){
    if (isDebug)
      cat.debug("ActivePage() name="+pageName);

    updater=new Updater(this);
    // The content arrives as entries named LINE0, LINE1, ... inside the CONTENT data.
    MultiData parameters=(MultiData)pageData.getData(Server.CONTENT);
    String line;
    /* use BASE64 Decoder */
    String buffer="";
    try{
      int i=0;
      // Reading stops at the first missing index, so a gap in the numbering drops all later lines.
      while((line = parameters.getString(Server.LINE + i)) != null) {
        i++;
        // Each line is decoded on its own, and the bytes become text with the platform default
        // charset.
        buffer += new String(decoder.decodeBuffer(line));
      }
    }catch(Exception e){
      // Parsing still runs on whatever was decoded before the failure.
      cat.error("ActivePage() : could not read the content of page "+pageName,e);
    }

    int pos = 0;
    int newPos = 0;
    String textCut = null;
    // non balanced '}' is not managed
    while ((newPos = buffer.indexOf('{',pos)) != -1){
      // add the static part
      textCut = buffer.substring(pos,newPos);
      text.addElement(textCut);
      if (isDebug)
        cat.debug("static part: " + textCut);
      // check variable part
      newPos ++;
      // The entry ends at the first '}' after the '{', so a second '{' before it stays inside the
      // entry text.
      int posEnd = buffer.indexOf('}',newPos);
      // An unclosed brace makes the constructor throw, and the exception reaches
      // Server.createPage.
      if (posEnd == -1)
        throw new RuntimeException("Bad text entry, missing '}' !!!");            
      // Example: "a{ X.y }b{1, 2}" gives "a", a slot at index 1 for X.y, "b", and the literal "{1,
      // 2}", because the comma fails the variable check.
      String variableEntry = buffer.substring(newPos,posEnd);
      // found the variable name
      if (thisSeemsToBeAVariable(variableEntry)){
        variableEntry=variableEntry.trim();
        if (isDebug)
          cat.debug("variable part on " + variableEntry);

        Vector indexes=(Vector)objectIndex.get(variableEntry);
        if (indexes==null){
          if (isDebug)
            cat.debug("  creating new vector for updater");
          indexes=new Vector();
          objectIndex.put(variableEntry,indexes);
        }
        // The index is taken before the empty slot is appended, so it is the slot's position. A
        // variable used twice gets two indexes, and both slots are updated.
        indexes.addElement(new Integer(text.size()));
        // place a empty string
        text.addElement("");
      }else
        text.addElement("{"+variableEntry+"}"); 

      pos = posEnd+1;
    }
     
    int count = buffer.length();
    // Text after the last '}' becomes the final segment. Content without braces is a single
    // segment, and empty content leaves text empty.
    if (pos < count)
      text.addElement(buffer.substring(pos,count));

    /* end BASE64 Decoder */
   }
   
  public void subscribeAll(){
    if (isDebug)
      cat.debug("ActivePage::subscribeAll() : going to subscribe all needed variables");
    
    // The objectIndex keys are copied into an array sized by its count, giving one topic per
    // distinct variable name.
    String[] objects=new String[objectIndex.size()];
    
    if (isDebug)
      cat.debug("ActivePage::subscribeAll() : "+objectIndex.size()+" variables detected");
    
    int i=0;
    for (Enumeration enumeration=objectIndex.keys();enumeration.hasMoreElements() ;){
      objects[i++]=(String)enumeration.nextElement();
    }
    
    // call subscribe on the objects as variableName
    subscriber=TFProcess.getProcess().getChannel().subscribe(objects, 0, updater);

      if (isDebug)
      cat.debug("Subscribtion to topics done ("+objects.length+" topics) subscriber class="+subscriber.getClass());
  }

  public void unsubscribeAll(){
    try {
      // Any exception is swallowed, so Server.stop still reaches the remaining pages.
      TFProcess.getProcess().getChannel().unSubscribe(subscriber);
    } catch (Exception e) {
    }    
   
    if (isDebug)
      cat.debug("UnSubscribtion to topics done");
  }
  
  public String getContent(){
    if (isDebug)
      cat.debug("ActivePage::getContent() text="+text);
    
    // Joins the segments in order; a variable slot holds "" until a value is written.
    String result="";
    int size=text.size();
    for (int i=0;i<size ;i++)
      result+=text.elementAt(i);

    if (isDebug)
      cat.debug("ActivePage::getContent() result="+result);
    
    return result;
  }

  /**
   * Writes a value set through an HTTP request straight into the slots, so the next getContent
   * shows it. Names not in objectIndex are ignored.
   */
  void localUpdate(String variable,String value){
    Vector indexes=(Vector)objectIndex.get(variable);
    if (isDebug)
      cat.debug("Local notif for indexes="+indexes);
    
    if (indexes!=null){
      int size=indexes.size();
      if (isDebug)
        cat.debug("Local notif size="+size);
      for (int i=0;i<size;i++){
        int idx=((Integer)indexes.elementAt(i)).intValue();
        if (isDebug)
          cat.debug("Local notif idx="+idx);
        text.setElementAt(escapeHtml(value),idx);
      }
    }
  }

  /**
   * Replaces the five HTML-special characters with entities, so "a<b" becomes "a&lt;b"; null gives
   * "".
   */
  private static String escapeHtml(String value){
    if (value==null)
      return "";
    StringBuffer sb=new StringBuffer(value.length());
    for (int i=0;i<value.length();i++){
      char c=value.charAt(i);
      switch(c){
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Local function. Very simple test about the variable name
   */
  boolean thisSeemsToBeAVariable(String varName){
    // The name is trimmed first, so surrounding spaces are allowed. An inner space, or any of ; :
    // , / \ =, makes the entry static text.
    String vn=varName.trim();
    
    if (vn.indexOf(" ") != -1)
      return false;
    if (vn.indexOf(";") != -1)
      return false;
    if (vn.indexOf(":") != -1)
      return false;
    if (vn.indexOf(",") != -1)
      return false;
    if (vn.indexOf("/") != -1)
      return false;
    if (vn.indexOf("\\") != -1)
      return false;
    if (vn.indexOf("=") != -1)
      return false;

    return true;
  }
  
  /**
   * Channel listener whose four callbacks all end in notify, which looks up the topic or event
   * source name in objectIndex.
   */
  private static class Updater extends ValueListenerSupport{
    private final ActivePage page;
    
    private Updater(ActivePage page){
      this.page=page;
    }

    public void notify(Object obj, String name) {
      if (page.isDebug)
        cat.debug("Notification received! name:"+name+" object:"+obj);      
      
      // Names with no slots are ignored.
      Vector indexes=(Vector)page.objectIndex.get(name);
      if (indexes!=null){
        // IData gives its string and a StateEvent gives its state's text; any other object clears
        // the slots to "".
        String newValue="";
        if (obj instanceof IData){
          newValue=((IData)obj).getString();
        } else if(obj instanceof StateEvent){
          newValue=((StateEvent)obj).getState().toString();
        }

        int size=indexes.size();
        for(int i=0;i<size;i++){
          int idx=((Integer)indexes.elementAt(i)).intValue();
          page.text.setElementAt(escapeHtml(newValue),idx);
        }
        if (page.isDebug)
          cat.debug("Content has been updated on "+name+" new content is "+page.getContent());
      }
    }
    
    public void initValueChange(IData data, String topic) {
      notify(data,topic);
    }

    public void valueChange(IData data, String topic) {
      notify(data,topic);
    }

    public void initStateChanged(StateEvent event) {
      // The event source's toString is the key, so it has to equal a variable name for the page to
      // change.
      notify(event,event.getSource().toString());
    }

    public void stateChanged(StateEvent event) {
      notify(event,event.getSource().toString());
    }
  }

}
