/*
 * Package-private holder of CPU, GPU, memory, storage, screen, telephony and network values.
 * StatsReporter.reportSession turns it into JSON through JsonParser, and since no field is
 * annotated, the field names become the JSON keys.
 */
package com.norvania.dianjinweb.core;

/**
 * 设备信息快照, 由{@link DeviceInfo2#collectDeviceInfo()}填写
 */
class DeviceSnapshot {
	String cpuName;
	int cpuVariant;
	String cpuHardware;
	float cpuMaxFrequency;
	String gpuVendor;
	String gpuRenderer;
	int memTotal;
	int memAvailable;
	int dataTotal;
	int dataAvailable;
	int sdCardTotal;
	int sdCardAvailable;
	int batteryCapacity;
	float screenWidthInches;
	float screenHeightInches;
	int densityDpi;
	String buildDisplay;
	String baseband;
	String imei;
	String macAddress;
	String apn;
	String mcc;
	String mnc;
	boolean apnProxyEnabled;
	String subscriberId;
	String simSerial;
	String idType;
}
