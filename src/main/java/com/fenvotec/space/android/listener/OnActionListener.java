package com.fenvotec.space.android.listener;

/**
 * Used when application want to send a request to SPACE device and 
 * wants to do something after receiving the response from device.
 */
public interface OnActionListener {
    
    /**
     * <p>This will be called when sending a request to 
     * SPACE device success.</p>
     * 
     * @param data the data received from SPACE device
     */
    public void onActionSuccess(final Object data);
    
    /**
     * <p>This will be called when sending a request to 
     * SPACE device fail.</p>
     * 
     * @param ex the exception that caused the failure
     */
    public void onActionFail(final Exception ex);
}
