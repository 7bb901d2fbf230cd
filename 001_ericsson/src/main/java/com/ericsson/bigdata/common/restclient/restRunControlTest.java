/*
 * A test main loop that receives the control server's callbacks and consumes them. Server threads
 * call notifyMainEvent to queue a parameter map, or notifyMainExit to raise an exit flag, and both
 * wake whoever waits on mainEvent. The main thread blocks in waitMainEvent with a timeout, exits
 * when the flag is set, and otherwise takes queued maps with getNextTagMap. The queue and flag are
 * changed under the mainEvent lock, so the emptiness check and the wait form one step.
 */
package com.ericsson.bigdata.common.restclient;

import com.ericsson.bigdata.common.config.ParametersManager;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class restRunControlTest implements restRunControl.restRunControl_IF {
    private static Logger logger = LoggerFactory.getLogger(restRunControlTest.class);
    
    // mainShouldExit
    
    private Object mainEvent = new Object();


    private boolean mainShouldExit = false;
    public boolean isMainShouldExit()
    {
        return mainShouldExit;
    }
    
    // Returns true at once if an event is queued or exit was requested, otherwise waits up to timeoutMSec and returns whether an event came
    public boolean waitMainEvent(long timeoutMSec) {
        synchronized (mainEvent) {
            logger.debug("Entering waitMainEvent ...");
            try {
                // The check is made inside the lock that notifyMainEvent also holds, so an event
                // added earlier is found here and never waited past.
                if (eventMapQueue.size()>0) {
                    return true;
                }
                // An exit request counts as a wake-up even with no map queued.
                if (mainShouldExit) return true;
                mainEvent.wait(timeoutMSec);
                
            } catch (InterruptedException e) {           
                logger.debug("Wake up waitMainEvent on InterruptedException");
            }
            
            logger.debug("Wake up with waitMainEvent ...");
            // After a timeout, spurious wake-up or interrupt the answer depends only on whether a
            // map is queued.
            return eventMapQueue.size()>0;
        }        
    }
    @Override
    public void notifyMainExit() {
        synchronized (mainEvent) {
            mainShouldExit = true;
            mainEvent.notifyAll();
        }
    }
    // Update Tag event and queue
    private Queue<Map<String, String>> eventMapQueue = new ConcurrentLinkedQueue<Map<String, String>>();         
    
    public Map<String, String> getNextTagMap()
    {
        // remove() throws NoSuchElementException when the queue is empty, so call this only after
        // waitMainEvent has reported an event. In main, the exit check comes first and this loop
        // is the only consumer, so a true result there means a map is queued.
        return eventMapQueue.remove();
    }
    @Override
    public void notifyMainEvent(Map<String, String>paramMap){
        synchronized (mainEvent) {
            logger.debug("NotifyAll  MainEvent ...");
            eventMapQueue.add(paramMap);
            mainEvent.notifyAll();
        }
    }    
    
    
    static public void main( String[] args ) throws Exception
      {
          String runID = "Aggregator01";
          if (args.length>0) {
              runID = args[0];
              System.out.println("DBG00 runID="+runID);
          }
          
          ParametersManager.init();   // -DconfigDirURL folder for serverREST/serverRest.tcpPorts.properties
          restRunControlTest runControlMain = new restRunControlTest();
          
          // Start Http Server          
          restRunControl rrc = new restRunControl(runID);
          rrc.startHttpServer(runControlMain); 
          rrc.startHttpsServer(runControlMain);
          
          int count=0;
          while (true) {
              // Waits at most 10 seconds, so with no traffic a timeout line is printed about every
              // 10 seconds.
              boolean gotEvent = runControlMain.waitMainEvent(10000);
                            
              if (runControlMain.isMainShouldExit()) {
                  System.exit(0);
              }
              
              if (gotEvent) {
                  Map<String, String> map = runControlMain.getNextTagMap();
                  if (map !=null) {
                      System.out.println("DBG " + map.get("startTime"));
                      System.out.println("DBG " + map.get("DBtableName"));
                      System.out.println("DBG " + map.get("missingTag"));
                  }
              } else {
                  System.out.println("DBG timeout...count="+ count);
              }
              
              count++;
              
              // On the third pass the loop sends a status request and two notifies to its own run
              // id, which queues two maps for the following passes.
              if (count==2) {
                  restRunControl rrcClient = new restRunControl(runID);
                  rrcClient.clientRequestStatus();
                  
                  String[] paramName = new String[]{"startTime", "DBtableName"};
                  
                  String[] paramVal = new String[]{"123456789", "testTable.p_fivemin"};
                  
                  String resp = rrcClient.clientRequestNotify(paramName, paramVal);   
                  System.out.println("DBG client resp="+resp);
                  
                  paramVal[0] = "987654321";
                  resp = rrcClient.clientRequestNotify(paramName, paramVal); 
                  System.out.println("DBG client resp="+resp);
              }
              // On the ninth pass a SHUTDOWN request is sent; once the reply returns the exit flag
              // is already set, and the next pass ends the process.
              if (count==8) {
                  
                  restRunControl rrcClient = new restRunControl(runID);
                  rrcClient.clientRequestSHUTDOWN();
              }              
              
          }           
      }

}
