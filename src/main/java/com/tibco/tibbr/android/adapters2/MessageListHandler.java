/*
 * Reacts to numbered messages sent to it for a MessageListAdapter, and reads and writes that
 * adapter's fields directly. Code 0 starts a people-info request. Code 1, once that request
 * exists, empties the list, puts a people-info container row first and starts a search for the
 * person's messages. Code 2 merges MyWallRequest.newMyWallItems into the top of the list and
 * resets read states. The adapter's four failure codes open a dialog whose yes button retries the
 * step that failed and whose no button logs out.
 */
package com.tibco.tibbr.android.adapters2;

import android.content.DialogInterface;
import android.os.Handler;
import android.widget.ArrayAdapter;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.request.MyWallRequest;
import com.tibco.tibbr.android.request2.PeopleWallTask;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppLogger;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;

final class MessageListHandler extends Handler {
    final MessageListAdapter adapter;

    MessageListHandler(MessageListAdapter adapter) {
        super();
        this.adapter = adapter;
    }
    /**
     * Builds a dialog that cannot be cancelled, so the user must choose: yes reruns the step
     * matching code, and no logs out. A BadTokenException (thrown once the window is gone) or any
     * other exception is only printed, and no dialog appears.
     */
    private void showCertificateDialog(final int code) { try { android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                adapter.context); builder.setCancelable(false);
          builder.setTitle(adapter.context.getResources().getString(R.string.server_certificate_error_dialog_title));
          builder.setMessage(adapter.context.getResources().getString(R.string.server_certificate_error_dialog_message));
          builder.setPositiveButton(adapter.context.getResources().getString(R.string.yes_button),
                                new android.content.DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // When refreshing, pageNumber is stepped back by one
                                        // before the list is cleared and loadMessages runs again
                                        // with the same refreshing flag.
                                        if(code == adapter.msgCertFailed){ if (adapter.refreshing) {
                                                                              adapter.pageNumber = adapter.pageNumber - 1;
                                                                          }
                                                                          adapter.clear2();
                                                                          adapter.loadMessages(adapter.refreshing);
                                        }else if(code == adapter.msgUnreadFailed){ adapter.requestUnreadCount(true);
                                        }else if(code == adapter.msgPeopleSharedFailed){ adapter.handlePeopleShared();
                                        }else if(code == adapter.msgPeopleInfoFailed){ requestPeopleInfo(true);
                                        } 
                                        dialog.dismiss();
                                    }
                                });

          builder.setNegativeButton(adapter.context.getResources().getString(R.string.no_text_button),
                                new android.content.DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        TibbrUtils.logout(adapter.context);
                                        dialog.dismiss();
                                    }
                                });

          builder.show(); }
        catch(android.view.WindowManager.BadTokenException e){ e.printStackTrace(); } 
        catch(Exception e){ e.printStackTrace(); } }
    
    /**
     * Replaces adapter.requestHelper with a fresh PeopleWallTask that reports to the adapter, and
     * code 1 later reads this field. Code 0 passes reload false and the retry passes true, which
     * becomes cacheEnabled. The subject id is the task's only argument.
     */
    private void requestPeopleInfo(boolean reload) {
        adapter.requestHelper = new PeopleWallTask(adapter.context);
        adapter.requestHelper.cacheEnabled = reload;
        adapter.requestHelper.url = "TIBBR_PEOPLE_INFO";
        adapter.requestHelper.requestDelegate = adapter;
        adapter.requestHelper.execute(Integer.toString(adapter.subjectId));
    }

    /**
     * Codes 0, 1 and 2 are tested first, then the adapter's four failure codes, and any other code
     * is ignored.
     */
    @Override
    public final void handleMessage(android.os.Message msg) { if(msg.what == 0){ requestPeopleInfo(false);
        } else if(msg.what == 1) {
        // Until code 0 or a retry has run requestPeopleInfo there is no requestHelper, and code 1
        // does nothing.
        if (adapter.requestHelper != null) {
            Message2 peopleInfoMsg = new Message2();
            // The synthetic row takes the task's listener as its settings, and it gets the
            // people-info request's delegate as related info when that request exists.
            peopleInfoMsg.messageSettings = adapter.requestHelper.listener;
            peopleInfoMsg.mentionText = "PEOPLEINFOCONTAINER";

            if (adapter.peopleInfoRequest != null) {
                peopleInfoMsg.messageSettings.relatedInfo = adapter.peopleInfoRequest.delegate;
            }

            // Clearing first leaves the container as the only row when the person message search
            // starts.
            adapter.clear();  adapter.addMessage(peopleInfoMsg);
            
            // The URL combines the logged-in user, the subject, and the adapter's current page
            // number and page size.
            String url = TibbrUtils.buildFullUrl(ApiUrls.buildPersonMessageSearchUrl(AppSettings.getLoggedInUserId(), adapter.subjectId, adapter.pageNumber, adapter.pageSize));
            adapter.dataSource.execute(url, adapter.listType);
        }

        } else if(msg.what == 2) {
        // Any exception during the merge is printed and logged, and the list stays as far as the
        // merge got.
        try { ArrayList<Message2> newMsgs = MyWallRequest.newMyWallItems;
            if ((newMsgs != null) && (newMsgs.size() > 0)) {
                // insert the new messages at the top, oldest first, replacing duplicates
                for (int i = newMsgs.size(); i > 0; i--) {
                       // Going from the last element to the first and inserting each at index 0
                       // keeps the original order: for [A, B, C], C goes in first, then B above
                       // it, then A, so the list starts A, B, C.
                       Message2 currentMsg = newMsgs.get(i - 1);
                       Message2 currentMessage = currentMsg;
                        
                        // Keeps the highest sortId in settings. A tie also updates it, so the
                        // stored message id follows the last message with that sortId.
                        if (currentMessage.sortId >= AppSettings.getMywallId()) {
                            AppSettings.setMywallId(currentMessage.sortId);
                            AppSettings.setMessageId(currentMessage.id);
                        }
                        
                        // Only the first listed row with the same id is removed, so a message that
                        // is already shown moves to the top and does not appear twice.
                        if (!adapter.self.isEmpty()) {
                            ArrayAdapter arrayAdapter = adapter.self;
                            for (int j = 0; j < arrayAdapter.getCount(); j++) {
                                
                                if (currentMessage.id == ((Message2)arrayAdapter.getItem(j)).id){
                                    adapter.remove((Message2)arrayAdapter.getItem(j));
                                    break;
                                }
                            }
                        }

                        adapter.setAt(currentMessage, 0);
                        }
                // Every row is marked read except the one at index newMsgs.size(), which is the
                // first row below the new block. With 3 new messages, rows 0 to 2 and 4 onward are
                // read and row 3 is unread.
                for (int k = 0; adapter.getCount() > k; k++) {

                    
                        if (k == newMsgs.size() && newMsgs.size() > 0) {
                            Message2 message = (Message2)adapter.getItem(k);
                            message.readState = "unread";
                        } else {
                            Message2 message = (Message2)adapter.getItem(k);
                            message.readState = "read";
                        }
                    
                    
                }
                adapter.notifyDataSetChanged();
                // Clears extras once the merge is applied, then asks for the unread count with
                // false, not the retry's true.
                adapter.extras = null;
                adapter.requestUnreadCount(false);
                }
            } catch(Exception e){ e.printStackTrace();
            AppLogger.logError("TabletMessageDataSource:handle Exception", e);
        }
        } else if(msg.what == adapter.msgCertFailed) showCertificateDialog(adapter.msgCertFailed);
        else if(msg.what == adapter.msgPeopleInfoFailed) showCertificateDialog(adapter.msgPeopleInfoFailed);
        else if(msg.what == adapter.msgPeopleSharedFailed) showCertificateDialog(adapter.msgPeopleSharedFailed);
        else if(msg.what == adapter.msgUnreadFailed) showCertificateDialog(adapter.msgUnreadFailed);
        }
}
