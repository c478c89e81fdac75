/*
 * Registers a new account through the web service while a modal progress dialog is shown, then
 * reports the server's error code to an optional listener. The dialog is created in onPreExecute
 * and dismissed in onPostExecute, both on the UI thread, with the request between them on a worker
 * thread. The listener must be set through registerNewAccountListener before the task finishes to
 * receive the result.
 */
package com.zalvenex.task;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;

import com.zalvenex.R;
import com.zalvenex.ui.activity.utils.ViewUtils;
import com.zalvenex.ws.WSManager;
import com.zalvenex.ws.rest.request.CreateNewAccountRequest;
import com.zalvenex.ws.rest.response.CreateNewAccountResponse;
import com.zalvenex.ws.rest.response.JSONResponse;

public class CreateNewAccountTask extends AsyncTask<String, Void, String> {
    
    public interface NewAccountListener {
        void onNewAccountRegisterFinish(String errorCode);
    }

    private Context _mContext;
    private Dialog _alertProgress;
    private NewAccountListener _mRegisterListener;

    public CreateNewAccountTask(Context pContext) {
        _mContext = pContext;
    }

    @Override
    protected void onPreExecute() {
        // Preparamos y lanzamos el Dialog de progreso
        String mText = _mContext.getString(R.string.register_creating_account);
        _alertProgress = ViewUtils.customProgressDialog(_mContext, mText);
        // Neither back press nor outside taps close it, so it stays until the request returns.
        _alertProgress.setCancelable(false);
        _alertProgress.setCanceledOnTouchOutside(false);
        _alertProgress.show();
    }

    @Override
    protected String doInBackground(String... pParams) {
        // Defaults to ERROR_CODE_UNDEFINED, which is what the listener receives when the web
        // service returns no response.
        String result = JSONResponse.ERROR_CODE_UNDEFINED;
        // Expects seven string parameters in the order the request constructor takes them; passing
        // fewer throws an index exception.
        CreateNewAccountRequest request = new CreateNewAccountRequest(pParams[0], pParams[1], pParams[2], pParams[3],
                pParams[4], pParams[5], pParams[6]);
        CreateNewAccountResponse response = WSManager.createAccount(request);
        if (response != null) {
            result = response.getErrorCode();
        }
        return result;
    }

    @Override
    protected void onPostExecute(String pResult) {
        // Cerramos el Dialog
        if (_alertProgress != null) {
            _alertProgress.dismiss();
        }
        if (_mRegisterListener != null) {
            _mRegisterListener.onNewAccountRegisterFinish(pResult);
        }
    }

    public void registerNewAccountListener(NewAccountListener pListener) {
        this._mRegisterListener = pListener;
    }
}
