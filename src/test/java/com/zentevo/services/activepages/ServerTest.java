/*
 * Tests the ActivePages Server over real TCP sockets. Each test builds a config with one page "p"
 * whose HTML is base64 encoded and split into two lines, picks a free port, and inits and starts a
 * Server. It then sends raw HTTP requests and compares the whole answer text. Page values come
 * from the process-wide Channel and from AbstractService instances that register by name, so every
 * test in the JVM shares that state.
 */
package com.zentevo.services.activepages;

import com.zentevo.data.Data;
import com.zentevo.data.IData;
import com.zentevo.data.MultiData;
import com.zentevo.framework.TFProcess;
import com.zentevo.orb.space.Channel;
import com.zentevo.orb.space.ValueListenerSupport;
import com.zentevo.template.AbstractService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Base64;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ServerTest {
  /**
   * The Channel keeps each topic's last value for the life of the JVM, so each test uses its own
   * topic names to keep values from other tests off its page.
   */
  private Channel channel=TFProcess.getProcess().getChannel();
  private Server server;
  private int port;

  @After
  public void stopServer() throws Exception {
    // The last test stops the server itself, so this check keeps a second stop from running.
    if (server!=null && !server.stopRequested)
      server.stop();
  }

  /** a configuration with one page "p" whose content is cut in two base64 lines */
  private MultiData config(String html) throws Exception {
    String encoded=Base64.getEncoder().encodeToString(html.getBytes("UTF-8"));
    // The cut is a multiple of 4, so each line holds whole base64 groups and decodes alone. For
    // example, a length of 20 gives 20/8*4 = 8, which makes lines of 8 and 12 characters.
    int cut=encoded.length()/8*4;
    MultiData content=new MultiData();
    content.getMap().put("LINE0",encoded.substring(0,cut));
    content.getMap().put("LINE1",encoded.substring(cut));
    MultiData page=new MultiData();
    page.getMap().put("CONTENT",content);
    MultiData pages=new MultiData();
    pages.getMap().put("p",page);
    // Port 0 lets the OS pick a free port. Closing the socket releases that port for the Server.
    ServerSocket free=new ServerSocket(0);
    port=free.getLocalPort();
    free.close();
    MultiData config=new MultiData();
    // Config leaves are Strings, so the port is stored as text.
    config.getMap().put("PORT",""+port);
    config.getMap().put("PAGES",pages);
    return config;
  }

  private Server initServer(String html) throws Exception {
    Server s=new Server();
    s.configure("ActivePages",config(html));
    s.init();
    return s;
  }

  private void startServer(String html) throws Exception {
    server=initServer(html);
    server.start();
  }

  private static AbstractService startService(String name) throws Exception {
    AbstractService service=new AbstractService();
    service.configure(name,new MultiData());
    service.init();
    service.start();
    return service;
  }

  private String get(String path) throws Exception {
    return send("GET "+path+" HTTP/1.0\r\n\r\n");
  }

  private String send(String request) throws Exception {
    return send(request,"");
  }

  /** sends the request in two TCP segments when rest isn't empty */
  private String send(String request,String rest) throws Exception {
    Socket socket=null;
    // A failed connect is retried 100 ms later, so a server that opens its port late still gets
    // the request. The 52nd failure (tries 51) is rethrown, after about 5 s of waiting.
    for (int tries=0;socket==null;tries++){
      try {
        socket=new Socket("localhost",port);
      } catch (java.net.ConnectException e) {
        if (tries>50)
          throw e;
        Thread.sleep(100);
      }
    }
    // A server that never closes the connection fails the test with a SocketTimeoutException
    // instead of hanging it.
    socket.setSoTimeout(5000);
    OutputStream out=socket.getOutputStream();
    out.write(request.getBytes());
    out.flush();
    if (rest.length()>0){
      // The pause lets the first part be sent and read on its own, so the server must join both
      // parts before answering.
      Thread.sleep(300);
      out.write(rest.getBytes());
    }
    InputStream in=socket.getInputStream();
    ByteArrayOutputStream answer=new ByteArrayOutputStream();
    byte[] b=new byte[1024];
    // The answer is complete only when the server closes the connection and read returns -1.
    for (int n;(n=in.read(b))>0;)
      answer.write(b,0,n);
    socket.close();
    return answer.toString();
  }

  @Test
  public void initJoinsLinesIntoVariablesAndStaticText() throws Exception {
    Server s=initServer("<style>p { color: red }</style><p>{Init.Value}</p>");
    // This expects the style braces to stay as text while {Init.Value}, which has no value yet,
    // renders empty. It also expects started to hold each page name followed by " / ".
    assertEquals("<style>p { color: red }</style><p></p>",((ActivePage)s.pages.get("p")).getContent());
    assertEquals("p / ",s.started);
    try {
      initServer("<p>{Init.Value</p>");
      fail("a '{' with no '}' is refused");
    } catch (RuntimeException e) {
      assertEquals("Bad text entry, missing '}' !!!",e.getMessage());
    }
  }

  @Test
  public void startSubscribesAndOpensThePort() throws Exception {
    // The Channel hands a new subscriber the topic's last value, so a value published before start
    // still shows.
    channel.publish("Early.Value",new Data("before start"));
    startServer("<p>{Early.Value}</p>");
    assertEquals("<p>before start</p>",get("/p"));
    assertEquals("<p>before start</p>",send("GET /p"," HTTP/1.0\r\n\r\n"));
  }

  @Test
  public void rootListsThePages() throws Exception {
    startServer("<p>static</p>");
    String answer=get("/");
    assertTrue(answer,answer.contains("<h2>Active Pages</h2>"));
    assertTrue(answer,answer.contains("<a href='p'>p</a>"));
  }

  @Test
  public void pageShowsEscapedValuesAndServiceState() throws Exception {
    // With no Pump service yet, both the state and the value render empty. The StateEvent
    // published on "Pump" then supplies STARTED and STOPPED, and the value comes back
    // HTML-escaped.
    startServer("{Pump}: {Pump.Speed}");
    assertEquals(": ",get("/p"));
    AbstractService pump=startService("Pump");
    channel.publish("Pump.Speed",new Data("<fast & hot>"));
    assertEquals("STARTED: &lt;fast &amp; hot&gt;",get("/p"));
    pump.stop();
    assertEquals("STOPPED: &lt;fast &amp; hot&gt;",get("/p"));
  }

  @Test
  public void queryParameterSetsTheServiceValue() throws Exception {
    startService("Valve");
    startServer("{Valve.Mode} {Valve.Level}");
    // Expected decoding: '+' becomes a space and %65 becomes 'e'. Valve.Power is not on the page,
    // so it must not be set.
    assertEquals("open 4 2",get("/p?Valve.Level=4+2&Valve.Mode=op%65n&Valve.Power=on"));
    final HashMap published=new HashMap();
    // Subscribing after the request delivers each topic's last value through initValueChange. A
    // topic that was never published delivers nothing, so its key stays absent.
    channel.subscribe(new String[]{"Valve.Level","Valve.Power"},0,new ValueListenerSupport(){
      public void initValueChange(IData data, String topic) {
        published.put(topic,data.getString());
      }
    });
    assertEquals("4 2",published.get("Valve.Level"));
    assertFalse("a variable that the page doesn't show is not set",published.containsKey("Valve.Power"));
  }

  @Test
  public void badRequestsAndQueryParametersStillAnswerThePage() throws Exception {
    startService("Tank");
    startServer("{Tank.Level}|{Ghost.Level}");
    // A name without a dot, an unknown service and a bad % escape each still return the page
    // unchanged. The bad escape also drops Tank.Level=3. A request line with no HTTP version gets
    // an empty answer. Empty or '='-less parameters are skipped.
    assertEquals("|",get("/p?Level=1"));
    assertEquals("|",get("/p?Ghost.Level=2"));
    assertEquals("|",get("/p?Tank.Level=3&Tank.Mode=%"));
    assertEquals("",send("GET /p\r\n\r\n"));
    assertEquals("5|",get("/p?Tank.Level=5"));
    assertEquals("6|",get("/p?&Tank.Level=6&Level"));
  }

  @Test
  public void otherPathsAnswerNotFound() throws Exception {
    startServer("<p>static</p>");
    assertEquals("<HTML><body><h2>Error 404 - Page not found</h2>",get("/other"));
    // A trailing slash and an HTTP/1.1 request with a '?' in a header still serve the page.
    assertEquals("<p>static</p>",get("/p/"));
    assertEquals("<p>static</p>",send("GET /p HTTP/1.1\r\nSec-Fetch-User: ?1\r\n\r\n"));
  }

  @Test
  public void stopUnsubscribesWakesRunAndAnswersServiceStopped() throws Exception {
    startServer("<p>{Fan.Speed}</p>");
    Thread runner=new Thread(new Runnable(){
      public void run() {
        server.run();
      }
    });
    runner.start();
    // This waits until run() blocks, so the stop below must wake it rather than race its start.
    while (runner.getState()!=Thread.State.WAITING)
      Thread.sleep(10);
    server.stop();
    runner.join(5000);
    assertFalse(runner.isAlive());
    // After stop, the port still answers with "Service Stopped", and the unsubscribed page ignores
    // the new Fan.Speed value.
    assertEquals("Service Stopped",get("/p"));
    channel.publish("Fan.Speed",new Data("9"));
    assertEquals("<p></p>",((ActivePage)server.pages.get("p")).getContent());
  }
}
