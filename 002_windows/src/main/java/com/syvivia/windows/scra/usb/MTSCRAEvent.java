package com.syvivia.windows.scra.usb;

public interface MTSCRAEvent {
	/*Read the data of the card when the card is successfully swiped.*/
	public void onDataReceived(String payload);
	public void onDeviceResponse(String response);
	/*When a error occurred, this function will be invoked.*/
	public void onError(int iError);
	/*Device connection state changed.*/
	public void onDeviceConnectionStateChanged(int iConnectionState);

	public void onLibLoaded(int error);
	
	public void onTransactionStatus(String data);
	public void onDisplayMessageRequest(String data);
	public void onUserSelectionRequest(String data);
	public void onARQCReceived(String data);
	public void onTransactionResult(String data);
	public void onDeviceExtendedResponse(String data);
}
