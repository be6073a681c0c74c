package com.tibco.tibbr.android.adapters;

import android.content.DialogInterface;

/**
 * Search retry listener class
 * 
 */
final class SearchRetryListener implements DialogInterface.OnClickListener 
{
	final SearchAdapter2 adapter;
	final int code;
	
	SearchRetryListener(SearchAdapter2 adapter, int code)
	{
		this.adapter = adapter;
		this.code = code;
	}
	

	/**
	 * Retries the failed search, stepping back a page if that load was
	 * appending one. The dialog is dismissed afterwards.
	 * 
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface,
	 *      int)
	 */
	@Override
	public final void onClick(DialogInterface dialog, int whichButton) 
	{
		if(this.code == this.adapter.retryAction)
		{
			// Undo the increment from the failed append, never going below page 1, because
			// loadPage adds one again. isFresh marks the retried request.
			if(this.adapter.isLoadMore && this.adapter.pageNumber > 1)
			{
				this.adapter.pageNumber--;
			}
			
			this.adapter.isFresh = true;
			this.adapter.loadPage(this.adapter.isLoadMore);
		}
	       
	    dialog.dismiss();
	}

}
