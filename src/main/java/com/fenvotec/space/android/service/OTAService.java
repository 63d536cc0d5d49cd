/*
 * Uploads a firmware file to the connected Device on its own thread in 512-byte packages,
 * reporting progress, success or failure through an optional listener. The type given at
 * construction picks the path: 1 runs bleOTA, which announces size and format first and sends each
 * package with a byte offset. Any other value runs mcuOTA, which first needs a free OTA slot and
 * sends packages without offsets. Both paths check the connection and the file, count the
 * packages, send each one padded to full size with a 200 ms pause, and then send a finish command.
 * The constructor takes a sleep lock that run releases in its finally block, so the lock is held
 * from construction until run ends.
 */
package com.fenvotec.space.android.service;

import com.fenvotec.space.android.Device;
import com.fenvotec.space.android.utility.FileHelper;
import com.fenvotec.space.android.utility.SpaceLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class OTAService extends Thread{

    /**
     * Callbacks are made on whichever thread executes run, not necessarily the main thread.
     */
    public interface OTAListener{
        public void onSuccess();
        public void onFail(String error);
        public void onProgressUpate(int progress, int max);
    }
    
    static final String TAG = OTAService.class.getSimpleName();
    /**
     * Every package sent is exactly this many bytes; the last chunk of the file is zero-padded up
     * to it.
     */
    static final int PACKAGE_SIZE = 512;
    private Device mDevice;
    private String mOTAPath;
    /**
     * 1 selects bleOTA in run; any other value, including the 0 set by the one-argument
     * constructor, selects mcuOTA.
     */
    private int mOTAType;
    /**
     * Optional; each callback goes through the private helpers below, which skip it when this is
     * null.
     */
    private OTAListener mListener;
    
    public OTAService(String otaPath){
        this(otaPath, 0);
    }
    
    public OTAService(String otaPath, int type){
        SpaceLog.d(TAG, "init " + otaPath);
        mOTAPath = otaPath;
        mOTAType = type;
        mDevice = Device.getInstance();
        // The sleep lock is taken when the object is built, before run starts, and run
        // releases it when the upload ends.
        mDevice.acquireSleepLock(TAG, 1);
    }
    
    public void setOTAListener(OTAListener listener){
        mListener = listener;
    }
    
    @Override
    public void run() {
        try {
            if(mOTAType == 1 ){
                bleOTA();
            }else{
                mcuOTA();
            }
        } finally {
            // Runs on every outcome, including early returns and caught exceptions inside the
            // upload methods, pairing the acquire in the constructor.
            mDevice.releaseSleepLock(TAG, 1);
        }
    }
    
    @Override
    public void destroy() {
        super.destroy();
        mDevice.releaseSleepLock(TAG, 1);
    }
    
    private void bleOTA(){
        if( !mDevice.isConnected()){
            onFail("Device is not connected.");
            return;
        }
        
        SpaceLog.d(TAG, "current ble fw version: " + mDevice.getBLEFWVersion());
        File otaFile = new File(mOTAPath);
        if( !otaFile.exists()){
            onFail("OTA file not exist.");
            return;
        }
        
        long size =  otaFile.length();
        if( size <= 0 ){
            onFail("OTA file size is invalid.");
            return;
        }
        
        String ext = FileHelper.getExtension(mOTAPath);
        // The device is told the format: 0 when the extension is hex in any letter case, 1 for any
        // other extension.
        int bin = 1;
        if( "hex".equalsIgnoreCase(ext)){
            bin = 0;
        }

        // The upgrade is announced with the size cast to int before any package is sent.
        if( !mDevice.startBleUpgrade((int) size, bin) ){
            onFail("start Ble Upgrade fail.");
            return;
        }
        
        int progress = 0;
        // Ceiling of size/512: for example, 1300 bytes gives 2 full packages plus 1 for the
        // 276-byte remainder, so 3.
        int total = (int) (size/PACKAGE_SIZE + ((size%PACKAGE_SIZE) == 0?0:1));
        onProgressUpate(progress, total);
        
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(otaFile);
            byte[] buffer = new byte[PACKAGE_SIZE];
            int cnt = 0;
            int offset = 0;
            while ((cnt = stream.read(buffer)) > 0) {
                // A short read happens at the end of the file; a new Java array is zero-filled, so
                // the tail is padded with zeros and the full 512 bytes are sent.
                if( cnt < PACKAGE_SIZE ){
                    byte[] expandBuffer = new byte[PACKAGE_SIZE];
                    System.arraycopy(buffer, 0, expandBuffer, 0, cnt);
                    buffer = expandBuffer;
                }
                
                // The offset advances by 512 per package (0, 512, 1024 in the 1300-byte example),
                // following the padded length rather than the count read.
                if( !mDevice.sendBleUpgradePackage(offset, buffer, PACKAGE_SIZE)){
                    onFail("Fail to send package to device. At: " + progress + "/" + total);
                    // Returning here skips finishBleUpgrade; the finally block still closes the
                    // stream.
                    return;
                }

                offset += PACKAGE_SIZE;
                progress++;
                SpaceLog.d(TAG, "onProgressUpate " + progress + "/" + total);
                onProgressUpate( progress, total);
                
                // Waits 200 ms between packages; an interrupt during this pause is swallowed and
                // the loop goes on.
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }
            }
            
            // Sent only after all packages; its result alone decides whether success or failure is
            // reported.
            boolean finish = mDevice.finishBleUpgrade();
            if( !finish ){
                onFail("Fail to send finish Upgrade to device." );
            }else{
                onSuccess();
            }
            
            Thread.sleep( 100 );
        } catch (FileNotFoundException e) {
            onFail("FileNotFoundException: " + mOTAPath);
        } catch (IOException e) {
            onFail("IOException: " + mOTAPath);
            e.printStackTrace();
        } catch (InterruptedException e) {
            // Only the final 100 ms sleep reaches this catch, after the result has already been
            // reported; the interrupt flag is restored.
            Thread.currentThread().interrupt();
            e.printStackTrace();
        } finally{
            if( stream != null ){
                try {
                    stream.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    private void mcuOTA() {
        if (!mDevice.isConnected()) {
            onFail("Device is not connected.");
            return;
        }
        
        int otaSlot = mDevice.getAvailableOTASlot();
        // -1 means no slot is free; the slot number itself is not passed to the send calls.
        if( otaSlot == -1 ){
            onFail("Not available OTA slot found.");
            return;
        }
        
        SpaceLog.d(TAG, "current fw version: " + mDevice.getFirmwareVersion());
        File otaFile = new File(mOTAPath);
        if( !otaFile.exists()){
            onFail("OTA file not exist.");
            return;
        }
        
        long size =  otaFile.length();
        if( size <= 0 ){
            onFail("OTA file size is invalid.");
            return;
        }
        
        int progress = 0;
        int total = (int) (size/PACKAGE_SIZE + ((size%PACKAGE_SIZE) == 0?0:1));
        onProgressUpate(progress, total);
        
        byte[] sendBuffer = null;
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(otaFile);
            byte[] buffer = new byte[PACKAGE_SIZE];
            int cnt = 0;
            while ((cnt = stream.read(buffer)) > 0) {
                if( cnt < PACKAGE_SIZE ){
                    sendBuffer=new byte[PACKAGE_SIZE];
                    System.arraycopy(buffer, 0, sendBuffer, 0, cnt);
                }else{
                    // A full read sends the read buffer itself, which the next read then reuses;
                    // only a short read is copied into a fresh zero-padded array.
                    sendBuffer=buffer;
                }
                
                // Both sendOTAPackage and sendOTAPackageDone report success as 0; unlike bleOTA,
                // no offset is given, so packages go out in file order.
                if( mDevice.sendOTAPackage(sendBuffer) != 0 ){
                    onFail("Fail to send package to device. At: " + progress + "/" + total);
                    return;
                }

                progress++;
                SpaceLog.d(TAG, "onProgressUpate " + progress + "/" + total);
                onProgressUpate( progress, total);
                
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }
            }
            
            int ret = mDevice.sendOTAPackageDone();
            if( ret == 0 ){
                onSuccess();
            }else{
                onFail("Fail to send last package to device." );
            }
        } catch (FileNotFoundException e) {
            onFail("FileNotFoundException: " + mOTAPath);
        } catch (IOException e) {
            onFail("IOException: " + mOTAPath);
            e.printStackTrace();
        } finally{
            if( stream != null ){
                try {
                    stream.close();
                } catch (Exception ignore) {
                }
            }
        }
    }
    
    private void onProgressUpate(int progress, int total) {
        if (mListener != null) {
            mListener.onProgressUpate(progress, total);
        }
    }
    
    /**
     * Logs the type with every failure, then notifies the listener if one is set.
     */
    private void onFail(String error) {
        SpaceLog.w(TAG, "onFail " + error + " mOTAType:" + mOTAType);
        if (mListener != null) {
            mListener.onFail(error);
        }
    }
    
    private void onSuccess() {
        SpaceLog.i(TAG, "onSuccess mOTAType:" + mOTAType);
        if (mListener != null) {
            mListener.onSuccess();
        }
    }
}
