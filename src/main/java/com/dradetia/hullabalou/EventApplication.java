package com.dradetia.hullabalou;

import android.app.Application;

import com.dradetia.hullabalou.data.Request;
import com.dradetia.hullabalou.network.FeedProvider;
import com.dradetia.hullabalou.network.INetworkProvider;

import java.util.Hashtable;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;

public class EventApplication extends Application {
	
	private INetworkProvider provider;
	private Queue<Request> requests;
	private Hashtable<Integer,Request> responses;
	private volatile boolean processQueue = false;	
	private int maxRetryTimes = 1;
	
	/**
	 * Dispatcher loop: polls the queue and starts one new thread per request, so requests run in
	 * parallel and may complete out of order. It runs until processQueue is cleared.
	 */
	private Runnable queueProcessor = new Runnable(){
		public void run(){
			while(processQueue) {
				final Request current = requests.poll();
				if(current != null) {
					new Thread(new Runnable(){
						public void run(){
							// Retries until success, until retryTimes reaches maxRetryTimes, or
							// until shutdown. With maxRetryTimes <= 0 the provider is never called
							// and the request completes unsuccessfully.
							while(current.success==false && current.retryTimes<maxRetryTimes && processQueue){
								provider.processRequest(current);
								if(current.success==false) {
									current.retryTimes++;
								}
							}
							// Requests with a callback are handed back directly and never stored,
							// so their ticket never shows up in isRequestCached.
							if(current.callback != null) {
								current.callback.onResponseCompleted(current.typeId, current.userId, current.ticket, current);
							} else {
		                        synchronized(responses){
									responses.put(current.ticket, current);
		                        }
							}
						}
					}).start();
				} else { //Wait a little...
					// Empty queue: back off 100 ms instead of spinning on poll().
					try {
						Thread.sleep(100);
					} catch (Exception e) { e.printStackTrace(); }
				}
			}
		}
	};
	
	public void onCreate(){
		super.onCreate();
		
		initializeProvider();
		// Queue and table must exist before the dispatcher thread starts, since it reads both.
		requests = new LinkedBlockingQueue<Request>();
		responses = new Hashtable<Integer,Request>();
		
		processQueue = true;
		new Thread(queueProcessor).start();
	}

	//Override this method and implement a project specific provider
	protected void initializeProvider(){
		provider = new FeedProvider();
	}
	
	/**
	 * Only tickets stored in responses are checked, so a ticket may repeat one still queued or in
	 * flight, or one already retrieved and removed.
	 */
	private int generateRandomTicket() {
			Random r = new Random();
			int candidate; 
			do{
				candidate = r.nextInt();
			}while(responses.containsKey(candidate));
			return candidate;
	}
	
	public INetworkProvider getProvider(){
		return provider;
	}
	
	//Queue request without setting a callback (usually used to run non critical post requests).
	//Without a callback the finished request is stored and can be retrieved with the ticket.
	public int cacheRequest(int typeId, int userId, Request request){
		int ticket = generateRandomTicket();
		request.ticket = ticket;
		request.success = false;
		request.retryTimes = 0;
		request.userId = userId;
		request.typeId = typeId;
		requests.add(request);
		return ticket;		
	}   
	
	//Queue a request providing a callback to handle it when it's done and return the ticket
	//that identifies the request. The request is tried up to the maximum retry times
	//before the callback is called. If post is set it will do a post request instead of a get.
	public int queueRequest(int typeId, int userId, Request request, Request.IResponseHandler callback, boolean post){
			if(callback == null){
							throw new IllegalArgumentException("Callback handler could not be null.");
			}
			int ticket = generateRandomTicket();
			request.callback = callback;
			request.ticket = ticket;
			request.success = false;
			request.retryTimes = 0;
			request.userId = userId;
			request.typeId = typeId;
			request.post = post;
			
			// Fields are set before validate() so it sees the final request; on failure it throws
			// and nothing is queued.
			if(request.validate()){
							requests.add(request);
							return ticket;
			} else
							throw new IllegalArgumentException("Invalid request (probably missing url).");
	}
	
	//Create and queue a request using data objects (this object will only be accessed
	//from within the worker thread so no worries about concurrency). If post is
	//set it will do a post request instead of a get. If the callback handler is
	//provided the request is queued an it will call the callback method when it's done
	//otherwise it will store the request's response to be retrived later on (on a synchronous manner).
	public int queueRequest(int typeId, int userId, String url, Object data, Request.IResponseHandler callback, boolean post){
			// Unlike the overload above, success and retryTimes are not reset here; they keep
			// whatever a new Request starts with. A null callback is allowed and stores the result
			// for getCompletedRequest.
			int ticket = generateRandomTicket();
			Request request = new Request();
	
			request.url = url;
			request.data = data;
			request.userId = userId;
			request.typeId = typeId;
			request.callback = callback;
			request.ticket = ticket;
			request.post = post;
			
			if(request.validate()){
							requests.add(request);
							return ticket;
			} else
							throw new IllegalArgumentException("Invalid request (probably missing url).");		
	}
	
	public boolean isRequestCached(int ticket) {
            synchronized(responses){
                    return responses.containsKey(ticket);
            }
	}
	
	//Deletes the retrieved request from the table unless keepStoringResponse is set
	public Request getCompletedRequest(int ticket, boolean keepStoringResponse) {
            Request response = null;
            synchronized(responses){
                    if(responses.containsKey(ticket)){
                    				//if we want to keep storing responses we will not remove this one until selectively remove it later
                					if(keepStoringResponse){
                									response = responses.get(ticket);
                					}
                					else //We delete this responses so it does not consume memory.
                									response = responses.remove(ticket);									
                    }
            }
            return response;
	}
	
	public void setMaximumRetryTimes(int times) {
		maxRetryTimes = times;
	}
	
	/**
	 * Only stops new attempts; threads already inside processRequest finish, and queued requests
	 * are dropped.
	 */
	public void onTerminate(){
		//TODO: consider serializing all pending tickets to handle them in the retrieval if the app is killed.
		processQueue = false;
	}	
}
