/*
 * Serves Active Pages over plain sockets. init builds one ActivePage per entry of the PAGES
 * configuration. start subscribes the pages and launches a background thread that accepts a
 * connection, reads its request with getRequest, answers with processRequest and closes the
 * socket. processRequest picks a page by the request path without its leading slash, trailing
 * slash and query, and lists all pages for "/". For a GET whose query parameters are named after a
 * page variable, it also sets the value on the service named by the prefix and updates the page
 * slot. stop unsubscribes the pages, wakes run and sets stopRequested, while the listening thread
 * keeps accepting and answers "Service Stopped" until a later start clears the flag and reuses it.
 */
package com.zentevo.services.activepages;

import com.zentevo.data.IMultiData;
import com.zentevo.data.MultiData;
import com.zentevo.directory.Finder;
import com.zentevo.framework.IService;
import com.zentevo.framework.TFProcess;
import com.zentevo.framework.TechnicalException;
import com.zentevo.operatingmode.OperatingModeException;
import com.zentevo.template.AbstractService;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Category;

/**
 * Server class
 * This service is used to handle common HTTP requests and to display Active Pages content
 * on a web browser.
 */
public class Server extends AbstractService{
  public static final String PORT = "PORT";
  public static final String PAGES = "PAGES";
  public static final String CONTENT = "CONTENT";
  public static final String LINE = "LINE";
  public static final String SET_PAGE = "SET PAGE";
  public static final String CMD_GET = "GET";
  public static final String CMD_POST = "POST";
  public static final int LINE_SIZE = 50;
  
  Thread serverThread;
  /**
   * Maps page name to ActivePage; a request path must match a key exactly.
   */
  HashMap pages=new HashMap();
  /**
   * Written by stop and read by the server thread, hence volatile.
   */
  volatile boolean stopRequested=false;
  int port;
  /**
   * Collects "name / " for each created page, reported as a statistic at the end of init.
   */
  String started="";

  private static final Category cat=Category.getInstance(Server.class.getName());
  static boolean isDebug=cat.isDebugEnabled();

  static final String STATISTIC_PAGES_STARTED_NAME ="Pages Started";
  static final int STATISTIC_PAGES_STARTED_NB =4;

  ////////////////////////////////////////////////////////////////////
  /////////////
  ///////////// Service overriden Methods
  /////////////
  ////////////////////////////////////////////////////////////////////  
  
  public void init() throws OperatingModeException, TechnicalException {
    if (isDebug)
      cat.debug("Server::init()");
    
    super.init();
    
    // Read once in init; the server thread binds this port when it first runs.
    port=((MultiData)config).getInt(PORT);
    if (isDebug)
      cat.debug("Server::init() : port is "+port);
    
    // Each key of the PAGES map names a page, and its value is the page config whose CONTENT
    // ActivePage decodes.
    IMultiData pagesConfig=(IMultiData)config.getData(PAGES);
    if (isDebug)
      cat.debug("Server::init() : pages are "+pagesConfig);
    
    Map pagesMap=pagesConfig.getMap();
    if (isDebug)
      cat.debug("Server::init() : pages map is "+pagesMap);

    for (Iterator iterator=pagesMap.keySet().iterator();iterator.hasNext();){
      String pageName=(String)iterator.next();
      if (isDebug)
        cat.debug("Server::init() : going to create page '"+pageName+"'");
      // A page with an unclosed brace throws here and ends init.
      createPage(pageName,(IMultiData)pagesConfig.getData(pageName));
      started+=pageName+" / ";
      if (isDebug)
        cat.debug("Server::init() : page '"+pageName+"' added");

    }
    addStatistic(STATISTIC_PAGES_STARTED_NB,STATISTIC_PAGES_STARTED_NAME,started);
  }
  
  public void start() throws OperatingModeException, TechnicalException {
    cat.info("Server::start()");
    
    // Cleared so that a restarted service answers with page content again.
    stopRequested=false;
    super.start();

    if (isDebug)
      cat.debug("Server::start() : going to subscribe to all variables...");
    
    // The try wraps the whole loop, so a page whose subscription fails stops the pages after it
    // from subscribing, and start goes on.
    try{
      for (Iterator iterator=pages.values().iterator();iterator.hasNext();){
        ActivePage page=(ActivePage)iterator.next();
        cat.debug("Server::start() : subscribe to all for page : "+page);
        page.subscribeAll();
      }
    }catch(Exception e){
      cat.error("Pb in subscribe all!",e);
    }

    if (isDebug)
      cat.debug("Server::start() : all variables subscribed!");
    
    /** Create a thread to run on background, unless the one of a former start still serves **/
    if ((serverThread!=null) && serverThread.isAlive())
      return;
    // Handles one request per connection and one connection at a time.
    serverThread= new Thread(new Runnable(){
      public void run() {
        ServerSocket server=null;
        
        try {
          // If the port cannot be bound, the thread ends at once; a later start sees it dead and
          // makes a new one.
          server = new ServerSocket(port);
        } catch (IOException e2) {
          cat.error("ServerThread::run() : could not open port "+port,e2);
          server=null;
        }
        
        if (isDebug)
          cat.debug("ServerThread::run() : server:"+server+" stopRequested:"+stopRequested);
        
        // The server socket is not closed or reset inside the loop, so once bound the thread keeps
        // accepting for the life of the process.
        while (server!=null){
          Socket s=null;
          try {
            if (isDebug)
              cat.debug("ServerThread::run() : waiting for connection...");
            s=server.accept();
            if (isDebug)
              cat.debug("ServerThread::run() : new connection arrived");
          } catch (IOException e3) {
            // A failed accept just starts the next round.
            s=null;
          }
          
          if (s != null){
            String request=null;
            try {
              // handle one request
              request = getRequest(s.getInputStream());
              if (isDebug)
                cat.debug("Server::run() : request is "+request);
              // Null or blank requests get no reply, and the socket is still closed below.
              if ((request!=null) && (request.trim().length()>0)){
                String response="Service Stopped";
                // After stop, every request gets "Service Stopped" instead of page content.
                if (!stopRequested)
			            response=processRequest(request);
                if (isDebug)
                  cat.debug("Server::run() : reponse is "+response);
                // No status line or headers are written; the body is the whole reply, encoded with
                // the platform default charset.
                s.getOutputStream().write(response.getBytes());
              }
            } catch (Exception e) {
              cat.error("Server::run() : could not correctly handle request '"+request+"'",e);
            }            
          }
          // Flush and close run for every accepted socket, whether or not a reply was written.
          try {
            if (s!=null){
              s.getOutputStream().flush();
              s.close();
            }                  
          } catch (IOException e1) {
          }
          if (isDebug)
            cat.debug("ServerThread::run() : server:"+server+" stopRequested:"+stopRequested);
        }
      }
    }
    ,"ActivePages Server");
    
    serverThread.start();
  }

  /**
   * Blocks the calling thread until stop calls notifyAll on this object, or until the thread is
   * interrupted.
   */
  public void run(){
    synchronized (this){      
      try {
        this.wait();
      } catch (InterruptedException e) { 
      }
    }
  }
  
  public void stop() throws OperatingModeException, TechnicalException {    
    super.stop();
    
    cat.info("Server::stop()");
    
    // Unsubscribing stops slot updates while the service is stopped; start subscribes the pages
    // again.
    for (Iterator iterator=pages.values().iterator();iterator.hasNext();){
      ActivePage page=(ActivePage)iterator.next();
      page.unsubscribeAll();
    }

    // wake up the thread waiting in run()
    try {
      synchronized (this){
        this.notifyAll();
      }
      // Set after the wake-up; the server thread checks it once per request.
      stopRequested=true;
      if (isDebug)
        cat.debug("Server::stop() running thread successfully stopped");
    } catch (Exception e) {
      cat.warn("Server::stop() could not notify thread to stop",e);
    }

    cat.info("Server::stop() : ActivePages service succesfully stopped");
  }

  ///////////////////////////////////////////////////////////////////
  ////////////
  //////////// HTTP Req/Resp Handling methods
  //////////// not overhead optimized...
  ////////////
  ///////////////////////////////////////////////////////////////////
  /**
   * handle HTTP request
   * this is more like a servlet dispatcher but all this happen at HTTP server level...
   * @param request the raw HTTP request
   * @return the page content to send back
   */
  protected String processRequest(String request) {
    cat.debug("Server::processRequest() : request="+request);
    String answer="";
    // Any method other than GET or POST is handled as GET.
    String method=CMD_GET;
    HashMap parameters=null;
    if(request.startsWith(CMD_GET))
      method=CMD_GET;
    else if(request.startsWith(CMD_POST))
      method=CMD_POST;

    // Example: "GET /page1?X.y=5 HTTP/1.1" gives start 4 at the slash and end 16 at the following
    // space. The path must be followed by a space for these indexes to hold.
    int start=request.indexOf("/",request.indexOf(method));
    int end=request.indexOf(" ",start);
    int parameterStart=end; // used when set default info to end of request...
    // The '?' is searched only before end; in the example it is at 10 and becomes parameterStart.
    int questionMark=request.substring(0,end).indexOf("?",start);
    // For "GET /page1/ HTTP/1.1" there is no '?' and end is 11, so the slash before it moves
    // parameterStart to 10 and cmd is still "page1".
    if(questionMark>=0)
      parameterStart=questionMark;
    // remove the last slash if not asked to server root
    if(request.charAt(end-1)=='/')
      parameterStart--;

    cat.debug("Server::processRequest() : start="+start+" end="+end+" parameterStart="+questionMark);
    if((questionMark>=0)){
      // decode parameters which are coming after the question mark
      String parameterString=null;
      // decode the result: originally it was written in the url form
      try{
        // The whole query is decoded before it is split on '&' and '=', so encoded separators
        // inside a value also split it.
        parameterString=decode(request.substring(questionMark+1,end));
      }catch(Exception e){
        // On a decoding error, parameters stay null and the page is served without setting
        // anything.
        cat.debug("URL parameter decoding failed : "+ e);
		e.printStackTrace();
      }
      if(parameterString!=null)
        parameters=readParameters(parameterString);
      cat.debug("Server::processRequest() : parameterString="+parameterString);
    }
    cat.debug("Server::processRequest() : going to find cmd");
    // find the cmd which is in 'http://host:port/[cmd]/...'
    String cmd=null;
    // A bare "/" path yields cmd "/", which selects the page list unless a page is configured
    // under that name.
    if(start+1==end)
      cmd="/";
    else
      cmd=request.substring(start+1,parameterStart); // will reach the parameter start or the end
    
    cat.debug("Server::processRequest() : cmd="+cmd);
    // The lookup is exact and case-sensitive; a path like "/a/b" looks for the key "a/b".
    ActivePage page=(ActivePage)pages.get(cmd);
    
    cat.debug("Server::processRequest() : for cmd='"+cmd+"' page is "+page);
    
    if(page!=null){
      // handle page configuration based on parameter
      if((method.equalsIgnoreCase(CMD_GET)) && (parameters!=null) && (parameters.size()>0)){
        // a variable to update must be one of the page's, named ServiceId.VariableName
        // scan default parameter and set them
        cat.debug("Server::processRequest() : SET page asked");
        // Each parameter is handled on its own: a failure is logged and the rest still run.
        for(Iterator param=parameters.keySet().iterator();param.hasNext();){
          String key=(String)param.next();
          String value=(String)parameters.get(key);
          cat.debug("Server::processRequest() : key="+key+" value="+value);
          try {
            // support only set for the page's ServiceId.VariableName
            if((key.indexOf(".")>0) && page.objectIndex.containsKey(key)){ 
              // The key is split at the last dot, so "A.B.c" sets variable "c" on service "A.B".
              String serviceName=key.substring(0,key.lastIndexOf("."));
              String valueName=key.substring(key.lastIndexOf(".")+1);
              cat.debug("Server::processRequest() : service="+serviceName+" variable="+valueName);
              Finder finder=TFProcess.getProcess().getFinder();
              cat.debug("Server::processRequest() : finder="+finder);
              IService service=finder.getObject(serviceName);
              cat.debug("Server::processRequest() : service "+serviceName+" found : "+service);
              cat.debug("Server::processRequest() : update remotely with:"+valueName+","+value);
              // The remote set comes first; if it throws, localUpdate is skipped for that key.
              service.setStringValue(valueName,value);
              cat.debug("Server::processRequest() : update locally with:"+key+","+value);
              page.localUpdate(key,value);
            }
          } catch (Exception e) {
            cat.warn("Server::processRequest() : could not set "+key+" to "+value+" : "+e,e);
          }
        }
      }
      // Content is read after the updates, so the reply already shows the new values; POST
      // requests only get content.
      answer=page.getContent();
    }
    // request for home page
    else if(cmd.equalsIgnoreCase("/")) {
      answer=processDirRequest();
    }
    cat.debug("Server::processRequest() : cmd="+cmd+" response="+answer);
    
    // An empty answer, from an unknown path or from a page whose content is empty, is replaced by
    // a 404 message.
    if(answer.equalsIgnoreCase(""))
      answer="<HTML><body><h2>Error 404 - Page not found</h2>";
    return answer;
  }

  protected String getRequest(InputStream istream) {
    String result = "";
    int available;
    int read;
    byte[] b;
    try {
      // Reads whatever bytes are available, or one byte when none are, which blocks until data
      // comes. The loop stops once nothing more is available and either a newline has arrived or
      // the last read returned no bytes, so header lines not yet received are not read.
      available = istream.available();
      // read what has come, and go on until the request line is whole
      do {
        if (available==0)
          available=1;
        b = new byte[available];
        read = istream.read(b);
        if (read>0)
          result += new String(b,0,read);
        available = istream.available();
      } while  ((available>0) || ((read>0) && (result.indexOf("\n")<0)));
    }
    catch (Exception e) {
      // The error text is returned as the request, so the caller still passes it to
      // processRequest.
      result = "ERREUR:"+e.toString();
    }
    return result;
  }

  ///////////////////////////////////////////////////////////////////
  ////////////
  //////////// Local methods
  ////////////
  ///////////////////////////////////////////////////////////////////

  protected void createPage(String pageName,IMultiData pageConfig){
    // The page content is parsed here, so a malformed page fails during init.
    ActivePage page=new ActivePage(pageName,pageConfig);
    pages.put(pageName,page);
  }

  /**
   * read name-value pairs from the request string
   * @param request is the http query (actually this is not the whole request but what comes after the question mark...
   * @return the map with all name and value parameters
   */
  public static HashMap readParameters(String request) {
    // Example: "a=1&b&c=" gives a→"1" and c→"" and skips b. An empty string gives an empty map,
    // and a trailing '&' adds nothing.
    int lastPos = 0;
    int nextPos = 0;
    HashMap result = new HashMap();
    nextPos = request.indexOf("&",lastPos);
    if ((nextPos < 0) && (request.length() > 0))
      nextPos = request.length();
    while (nextPos >= 0) {
      String aNewValue = request.substring(lastPos,nextPos);
      // a pair with no '=' sets nothing
      if (aNewValue.indexOf("=")>=0)
        result.put(aNewValue.substring(0,aNewValue.indexOf("=")),aNewValue.substring(aNewValue.indexOf("=")+1,aNewValue.length()));
      // Each pair is split at its first '=', so "k=a=b" maps k to "a=b", and a repeated name keeps
      // its last value.
      lastPos = nextPos + 1;
      nextPos = request.indexOf("&",lastPos);
      if ((nextPos < 0) && (lastPos < request.length()))
        nextPos = request.length();
    }
    return result;
  }


  /**
   * Form-style decoding: '+' becomes a space and %xy escapes become bytes.
   */
  public static String decode(String s){

    boolean needToChange = false;
    StringBuffer sb = new StringBuffer();
    int numChars = s.length();
    int i = 0;
    char c;
    byte[] bytes = null;
    while (i < numChars) {
      c = s.charAt(i);

      switch(c) {
      case '+':
        // Convert plus signs back to spaces.
        sb.append(' ');
        i++;
        needToChange = true;
        break;

      case '%':
        /*
         * Decode the 3 character sequence %xy as one byte of
         * information.
         */
        try {
          // Upper bound on the escapes left, since each takes three characters: "%41%42" gets a
          // two-byte array.
          bytes = new byte[(numChars-i)/3];
          int pos = 0;

          // A run of consecutive escapes is collected into one array and converted together with
          // the default charset, so multi-byte sequences stay whole.
          while ((((i+2) < numChars) && 
            (c=='%'))) {
              bytes[pos++] = (byte)Integer.parseInt(s.substring
                (i+1,i+3),16);
              i+= 3;
              if (i < numChars)
                c = s.charAt(i);
          }
          // A trailing, incomplete byte encoding such
          // as "%x" will cause an exception to be thrown.
          if (i < numChars && c== '%')
            throw new IllegalArgumentException("URLDecoder: Incomplete trailing escape (%) pattern");

          sb.append(new String(bytes, 0, pos));
        }
        catch (NumberFormatException e) {
          // Non-hex digits after '%' surface as IllegalArgumentException, which processRequest
          // catches.
          throw new IllegalArgumentException
            ("URLDecoder: Illegal hex characters in escape "
            + "(%) pattern - " + e.getMessage());
        }
        needToChange = true;
        break;

      default:
        sb.append(c);
        i++;
        break;
      }// end switch
    }// end while
    // Input without '+' or '%' is returned unchanged.
    return (needToChange? sb.toString() : s);
  }

  String processDirRequest(){
    // Builds an HTML table with one numbered row per configured page, shading alternate rows and
    // linking to the page name relative to "/". Rows follow HashMap iteration order, which is not
    // fixed.
    String header =  "<HTML><body><h2>Active Pages</h2>"
                    +"<p><TABLE  bgColor=black border=0 cellPadding=0><TR><TD><TABLE border=0 cellSpacing=1>"
                    +"<TR><TD  align=right bgColor=#333333><FONT color=white><b>#</b></FONT></TD>";

    header +=        "<TD align=middle bgColor=#333333><FONT color=white><b>Active Pages</b></FONT></TD>"
                    +"</TR>";
    boolean odd_even=true;
    int idxpage=1;
    for (Iterator iterator=pages.keySet().iterator();iterator.hasNext();){
      String pageName=(String)iterator.next();

      header+= ((odd_even)?"<TR bgColor=#cccccc>":"<TR bgColor=#fafafa>");
      odd_even=!odd_even;
      header+= "<TD align=center>"+(idxpage++)+"</TD>"
              +"<TD align=left>&nbsp;&nbsp;<a href='"+pageName+"'>"+pageName+"</a>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</TD>"
              +"</TR>";
    }
    header += "</TABLE></TD></TR></TABLE><br>";

    header += "</body></HTML>";

    return header;
  }
}
