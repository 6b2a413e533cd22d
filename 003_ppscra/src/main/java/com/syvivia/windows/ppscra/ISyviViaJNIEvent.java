/*
 * Abstract base for event callbacks: subclasses implement one method per event kind, and the
 * nested classes carry device state, user-entry and device-info values. The ENABLE_ constants are
 * single-bit masks that can be ORed into one int to select events.
 */
package com.syvivia.windows.ppscra;

abstract class ISyviViaJNIEvent {

	private static final long serialVersionUID = -9189578070223965115L;

	/**
	 * Each flag is one distinct bit from 0x1 to 0x800, twelve in all, so they combine with |; for
	 * example, ENABLE_SIGNATURE_EVENT | ENABLE_POWERUP_ICC is 0x12. They are final instance
	 * fields, not static, so reading them needs an instance.
	 */
	public final int ENABLE_KEY_INPUT_EVENT = 0x00000001;
	public final int ENABLE_SIGNATURE_EVENT = 0x00000002;
	public final int ENABLE_USER_ENTRY_EVENT = 0x00000004;
	public final int ENABLE_START_EMV_COMPLETE = 0x00000008;
	public final int ENABLE_POWERUP_ICC = 0x00000010;
	public final int ENABLE_SEND_GET_ICC_APDU = 0x00000020;
	public final int ENABLE_DISPLAY_COMPLETE = 0x00000040;
	public final int ENABLE_READ_COMPLETE_EMV = 0x00000080;
	public final int ENABLE_GET_PUBLIC_KEY = 0x00000100;
	public final int ENABLE_CARDHOLDER_STATE_CHANGE = 0x00000200;
	public final int ENABLE_GET_EMV_TAGS = 0x00000400;
    public final int ENABLE_RECEIVE_RAW_DATA = 0x00000800;
	/**
	 * 0xFFFFFFFF is the int -1, with all 32 bits set, so it also covers bits above 0x800 that no
	 * flag defines.
	 */
	public final int ENABLE_ALL_EVENT = 0xFFFFFFFF;
	public final int DISABLE_ALL_EVENT = 0x00000000;

	/*
	 * Data arrived
	 */
	protected abstract void onDataReady(byte[] data);

	/*
	 * Device State Event
	 */
	protected abstract void onDeviceStateUpdated(DeviceState DS);

	/*
	 * Event support class for Device State
	 */
	protected class DeviceState {
		/**
		 * DeviceState is a non-static inner class, so it can only be created through an enclosing
		 * ISyviViaJNIEvent instance, and its constructors are package-private.
		 */
		public byte deviceState;
		public byte sessionState;
		public byte deviceStatus;
		public byte deviceCertificateState;
		public byte hardwareStatus;
		public byte ICCMasterSessionKeyStatus;

		DeviceState()
		{
			this((byte)0, (byte)0, (byte)0, (byte)0, (byte)0);
		}
		
		/**
		 * Only five fields are set here; neither constructor assigns ICCMasterSessionKeyStatus, so
		 * it stays at Java's default 0.
		 */
		DeviceState(byte deviceState, byte sessionState, byte deviceStatus,
					byte deviceCertificateState, byte hardwareStatus) {
			this.deviceState = deviceState;
			this.sessionState = sessionState;
			this.deviceStatus = deviceStatus;
			this.deviceCertificateState = deviceCertificateState;
			this.hardwareStatus = hardwareStatus;
		}
	}

	/*
	 * Event Support Class for KeyInput
	 */
	protected class SyviViaPPUSCRAUserEntryData {
		public int opStatus;
		public String MSRKSN;
		public String EDB;
	}

	protected class SyviViaPPUSCRAIPADDeviceInfo {
		public String mStringRFU = "";
		public String mStringModel = "";
		public String mStringDevicePath = "";
		public String mStringSerial = "";
		public String mStringFirmwareVersion = "";
		/**
		 * Version and PID start at -1 and the strings start empty, while VID starts at a fixed
		 * 2049.
		 */
		public int mIntegerVersion = -1;
		public int mIntegerPID = -1;
		public int mIntegerVID = 2049;

		public SyviViaPPUSCRAIPADDeviceInfo() {}
	}

	/*
	 * Event : KeyInput
	 */
	protected abstract void onUserDataEntryRequestComplete(int[] opStatus, byte[] data);

	/*
	 * Event : OnClearTextUserEntry
	 */
	protected abstract void onClearTextUserDataEntry(int[] opStatus, byte[] data);

	/*
	 * Event : onPIN
	 */
	protected abstract void onPINRequestComplete(String ksn, String epb, short result);

	/*
	 * Event : onSignatureCapture
	 */
	protected abstract void onSignatureCaptureComplete(int[] opStatus, byte[] data);

	/*
	 * Event : OnCardRequest
	 */
	protected abstract void onCardRequestComplete(int[] opStatus, byte[] data);

	/*
	 * Event OnCardRequest
	 */
	protected abstract void onCardRequestComplete(String cardJSONData);

	/*
	 * Event : When PIPA completed the EMVComplete data
	 */
	protected abstract void onEMVCompleteData(short opStatus, byte[] data);

	/*
	 * Event : when powerup completed
	 */
	protected abstract void onPowerUpICC(short opStatus, byte[] data);

	/**
	 * Status arrives in two shapes: the EMV, power-up, APDU, CA key and signature-arrived
	 * callbacks get one short opStatus, while the user-entry, clear-text entry, signature-capture,
	 * card-request and key callbacks get an int[].
	 */
	protected abstract void onAPDUArrived(short opStatus, byte[] data);

	protected abstract void onGetCAPublicKey(short opStatus, byte[] data);

	protected abstract void onEMVTagsCompleted(short opStatus, byte[] data);

	protected abstract void onEMVCompleteTransaction(short opStatus, byte[] data);

	protected abstract void onCardHolderStateChanged(int state);

	protected abstract void onSignatureArrived(short opStatus, byte[] data);

	protected abstract void onGetKeyComplete(int[] opStatus, byte[] data);

	protected abstract void onError(int errno);

    protected abstract void onProgressUpdate(int step, int stepCount, double percent);

    protected abstract void onPayPassKernelMessage(byte[] data);

}
