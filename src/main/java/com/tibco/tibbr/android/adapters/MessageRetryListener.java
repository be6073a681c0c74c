/*
 * Handles the Yes button of a retry dialog for a MessageDataSource. The code given at construction
 * picks which failed request is repeated, and the dialog is then dismissed.
 */
package com.tibco.tibbr.android.adapters;

import android.content.DialogInterface;

/**
 * Retry on-click listener class
 * 
 */
final class MessageRetryListener implements DialogInterface.OnClickListener 
{
	final  MessageDataSource dataSource;
	final int code;
	
	MessageRetryListener(MessageDataSource dataSource, int code)
	{
		this.dataSource = dataSource;
		this.code = code;
	}

	/**
	 * Force an immediate call to the dataSource to regenerate the failed
	 * request.
	 * 
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface,
	 *      int)
	 */
	@Override
    public final void onClick(DialogInterface dialog, int whichButton) 
    {           	
       if(this.code == 101) 
       {     		
    		if(this.dataSource.appending)
    		{
    			// An appending retry first moves pageNumber back by one, for example from 3 to 2,
    			// before the feed is reloaded.
    			this.dataSource.pageNumber--;    			
    		}  
    		
    		// reload feed
    	   	this.dataSource.reloadFeed();    	   	
    	   	this.dataSource.loadMessages(this.dataSource.appending);
       }
       else if(this.code == 102)
       {
    	   this.dataSource.requestUnread(true);
       }    	  
       else if(this.code == this.dataSource.retryMessageId)
       {
    	   // Codes 101 and 102 are tested first, so this branch runs only for a retryMessageId
    	   // with some other value.
    	   this.dataSource.postMessage();
       }   

       // The dialog is dismissed in every case, including codes that match no branch.
       dialog.dismiss();
   }

}
