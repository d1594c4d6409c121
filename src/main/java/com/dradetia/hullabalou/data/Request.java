package com.dradetia.hullabalou.data;

import java.util.Calendar;
import java.util.Date;

 public class Request  
 {  
	 /**
	  * Request ticket
	  */
	 public int ticket;  

	 /**
	  * Assigned user ID
	  */
	 public int userId;  
	 
	 /**
	  * Response handler
	  */
	 public IResponseHandler callback;  
	 
	 /**
	  * Url for request
	  */
	 public String url;  
	 
	 /**
	  * Response object from client
	  */
	 public Object response;  
	 
	 /**
	  * Request arbitrary data object
	  */
	 public Object data;
	 
	 /**
	  * Request time
	  */
	 public Date created;     
	 
	 /**
	  * Request status
	  */
	 public boolean success;  
	 	 
	 /**
	  * Request error
	  */
	 public String error;
	 
	 /**
	  * Request completed
	  */
	 public boolean completed;  
	 
	 /**
	  * Retry times
	  */
	 public int retryTimes;
	 
	 /**
	  * HTTP request method type
	  */
	 public boolean post;
	 
	 /**
	  * Request type-id
	  */
	 public int typeId;
	 
	 /**
	  * Constructor
	  */
     public Request() {
         super();
         this.created = Calendar.getInstance().getTime();
     }  
     
     /**
      * Validate the fields of the Request.
      * @return Always true.
      */
     public boolean validate(){
    	 return true;
     }
     
     /** 
      * Generate hash code of this object
      */
     @Override 
     public int hashCode(){
    	 return (validate()) ? 0 : url.hashCode() * ((int)created.getTime());
     }
     
     /** 
      * Compare this object to another for equality
      */
     @Override 
     public boolean equals(Object o){    	 
    	 if (!(o instanceof Request))
    		 return false;
    	 
    	 Request that = (Request) o;
         return (validate() == that.validate()
        		 && url.equals(that.url)
        		 && (data == null ? that.data == null : data.equals(that.data))
        		 && ticket == that.ticket
        		 && completed == that.completed
        		 && userId == that.userId
        		 && retryTimes == that.retryTimes
        		 && typeId == that.typeId);
     }
     
	 /**
	  * Generate a string representation of current request.
	  * @return String representation of current request
	  */
	 public String toString(){
		 return (!validate()) ? "[" + ticket + "] : Invalidated request" : "[" + ticket + "] : Request (" + url + ") completed : " + completed;
	 }
	 
	 /**
	  * Callback interface for client class to implement handler to control how the response data is used and transformed.
	  */
	 public interface IResponseHandler
	 {  
	     /** 
	      * Returned on call to resource handler, notifies client on handler process completed.
	      * @param typeId Request type-id
	      * @param userId Assigned user ID
	      * @param ticket Request ticket
	      * @param request The request being handled
	      */
	     void onResponseCompleted(int typeId, int userId, int ticket, Request request);
	 }  
 }
