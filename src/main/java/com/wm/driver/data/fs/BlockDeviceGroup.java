/*
 * Manages a set of numbered extents spread over several devices, with subclasses supplying the
 * real storage calls through five abstract methods. The constructor splits the device list, asks
 * each device for its existing extents, merges and sorts their names, and opens each one.
 * _sortedExtents and _iBlockDevices stay index-aligned, and _devicesHt maps each extent name to
 * the device holding it. New extents are placed round-robin by createIBlockDevice, which skips
 * inactive devices and marks a device inactive when creation on it fails. deleteExtents and
 * renameExtents close everything and leave the group with no open extents.
 */
package com.wm.driver.data.fs;

import com.wm.io.IBlockDevice;
import com.wm.util.BasisIOException;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

public abstract class BlockDeviceGroup {
	private static final String BUNDLE = "com.wm.driver.data.fs.resources.FSDataExcpMsgs";

	/*
	 * This class contains references to IBlockDevices that
	 * are backed by a group of devices and extents. 
	 */
	protected Properties _prop;
	/**
	 * Prefix shared by every extent name; the rest of the name is the extent number.
	 */
	private String _baseName;
	private DeviceEntry[] _devices;
	private Hashtable _devicesHt = new Hashtable();
	private IBlockDevice[] _iBlockDevices;
	private String[] _sortedExtents = new String[0];
	/**
	 * Index into _devices of the device that will receive the next new extent.
	 */
	private int _nextDeviceIndex;
	private String _formatPattern = "0000000";
	/**
	 * Seven-digit zero padding, so formatExtentName(12) with base "db" gives "db0000012"; isExtent
	 * depends on this fixed width.
	 */
	private DecimalFormat _extentFormatter = new DecimalFormat(_formatPattern);
	protected FSData fs;
	
	public BlockDeviceGroup() {
	}
	
	public BlockDeviceGroup(FSData fs, String devGroup, String baseName , boolean readonly, Properties prop) throws IOException {
		String mode = readonly ? "r" : "rw";
		this.fs = fs;
		_prop = prop;
		_baseName = baseName;
		
		// Break out multiple devices
		int i = 0;
		int numExtents = 0;
		// Devices are separated by ';'; StringTokenizer skips empty tokens, so "a;;b" gives two
		// devices.
		StringTokenizer st = new StringTokenizer(devGroup,";");
		_devices = new DeviceEntry[st.countTokens()];
		while (st.hasMoreTokens()) {
			String s = st.nextToken();
			_devices[i] = new DeviceEntry(s);
			// Discover existing extents
			numExtents += _devices[i].discoverExtents(_baseName,_prop);
			i++;
		}
		
		_sortedExtents = new String[numExtents];
		int seIndex = 0;
		for (i = 0; i < _devices.length; i++) {
			String[] devExtents = _devices[i].getExtents();
			for (int j = 0; j < devExtents.length; j++) {
				_sortedExtents[seIndex] = devExtents[j];
				seIndex++;
				// If the same extent name is reported by two devices, the later device wins in the
				// map and the name appears twice in the merged array.
				_devicesHt.put(devExtents[j],_devices[i]);
			}
		}
		// Sort the extents
		Arrays.sort(_sortedExtents);

		// Create extent list
		_iBlockDevices = new IBlockDevice[_sortedExtents.length];

		DeviceEntry de = null;
		for (i = 0; i < _iBlockDevices.length; i++) {
			de = (DeviceEntry)_devicesHt.get(_sortedExtents[i]);
			// Offset 0 and length 0 open the whole extent, read-only or read-write depending on
			// the constructor flag.
			_iBlockDevices[i] = openExtent(de.getDeviceName(), _sortedExtents[i], mode, 0, 0, _prop);
		}
		
		// de now belongs to the last sorted extent, or is null when nothing was found and the
		// index stays 0. With devices a, b, c and the last extent on b, the index becomes 1 and
		// nextDevice moves it to 2, so the next new extent goes to c.
		if (de != null) {
			// Set next device index
			for (i = 0; i < _devices.length; i++) {
				if (de == _devices[i]) {
					_nextDeviceIndex = i;
					break;
				}
			}
			nextDevice();
		}
		
	}

	public IBlockDevice[] getIBlockDevices() {
		return _iBlockDevices;
	}
	
	public String getFirstExtent() {
		if (_sortedExtents != null && _sortedExtents.length > 0) 
			return _sortedExtents[0];
		else
			return null;
	}
	
	public String formatExtentName(int number) {
		return _baseName + _extentFormatter.format(number);
	}
	
	/**
	 * Close failures are ignored, but an exception from removeExtent stops the loop and leaves
	 * later devices untouched.
	 */
	public void deleteExtents() throws IOException {
		for (int i = 0; i < _iBlockDevices.length; i++) {
			try {
				_iBlockDevices[i].close();
			} catch (Exception ex) {}
		}
		for (int i = 0; i < _devices.length; i++) {
			String[] extents = _devices[i].getExtents();
			for (int j = 0; j < extents.length; j++) {
				removeExtent(_devices[i].getDeviceName(),extents[j], _prop);
			}
			_devices[i].resetExtents();
		}
		_devicesHt = new Hashtable();
		_iBlockDevices = new IBlockDevice[0];
		_sortedExtents = new String[0];
	}
	
	public void renameExtents(String dbName, String newDbName) throws IOException {
		int oldDbNameLen = dbName.length();
		for (int i = 0; i < _iBlockDevices.length; i++) {
			try {
				_iBlockDevices[i].close();
			} catch (Exception ex) {}
		}
		for (int i = 0; i < _devices.length; i++) {
			String[] extents = _devices[i].getExtents();
			for (int j = 0; j < extents.length; j++) {
				// The old base is cut off by length alone, without checking the prefix: dbName
				// "old", extent "old0000003", newDbName "new" gives "new0000003".
				String newExtentName = new String(newDbName + extents[j].substring(oldDbNameLen));
				renameExtent(_devices[i].getDeviceName(), extents[j], newExtentName, _prop);
			}
		}
		_devicesHt = new Hashtable();
		_iBlockDevices = new IBlockDevice[0];
		_sortedExtents = new String[0];
	}
	
	/**
	 * Opens the extent again as regions of equal length. With length 1000 and 3 regions, each
	 * region is 333 bytes, at offsets 0, 333 and 666. With zero regions, the division throws
	 * ArithmeticException.
	 */
	public IBlockDevice[] splitExtent(String extentName, int regions) throws IOException {
		
		IBlockDevice[] splitIbd = new IBlockDevice[regions];
		
		// Find extentName and create new sub regions
		DeviceEntry de = (DeviceEntry)_devicesHt.get(extentName);
		String devName = de.getDeviceName();
		IBlockDevice ibd = null;
		for (int i = 0; i < _sortedExtents.length; i++) {
			if (_sortedExtents[i].equals(extentName)) {
				ibd = _iBlockDevices[i];
				break;
			}
		}
		if (ibd == null)
			throw new BasisIOException("BAF.0005.0092",BUNDLE,new String[] { extentName });

		// Split file
		long len = ibd.getLength();
		long roff = 0;
		long rlen = len / regions;

		for (int i = 0; i < regions; i++) {
			// Open each region
			splitIbd[i] = openExtent(devName, extentName, "rw", roff, rlen, _prop);
			roff += rlen;
		}
		// The whole-extent device is closed here, but the entry in _iBlockDevices for this extent
		// keeps referring to it.
		ibd.close();
		
		return splitIbd;
	}
	
	public IBlockDevice createIBlockDevice(long extentLength) throws IOException {
		IBlockDevice ibd = null;
		// The new extent's number is the current extent count, so a group holding 5 extents
		// creates a name ending in 0000005.
		String extentName = formatExtentName(_sortedExtents.length);
		// Tries each device at most once, starting at _nextDeviceIndex; a device that fails once
		// stays inactive for the life of this object.
		for (int i = 0; i < _devices.length; i++) {
			// Create the new Extent
			if (!_devices[_nextDeviceIndex].isDeviceActive()) {
				nextDevice();
			} else {
				try {
					ibd = createExtent(_devices[_nextDeviceIndex].getDeviceName(),extentName,extentLength,_prop);
					// The loop breaks without rotating, so _nextDeviceIndex still names the device
					// that took the extent when the bookkeeping below runs.
					break;
				} catch (IOException ex) {
					// Set the device offline
					_devices[_nextDeviceIndex].setDeviceActive(false);
					nextDevice();
				}
			}
		}
		if (ibd == null)
			throw new BasisIOException("BAF.0005.0093",BUNDLE);
		
		// Update internal data structures
		IBlockDevice[] newIbd = new IBlockDevice[_iBlockDevices.length+1];
		System.arraycopy(_iBlockDevices,0,newIbd,0,_iBlockDevices.length);
		newIbd[_iBlockDevices.length] = ibd;
		_iBlockDevices = newIbd;

		String[] newSortedExtents = new String[_sortedExtents.length+1];
		System.arraycopy(_sortedExtents,0,newSortedExtents,0,_sortedExtents.length);
		newSortedExtents[_sortedExtents.length] = extentName;
		_sortedExtents = newSortedExtents;

		_devicesHt.put(extentName, _devices[_nextDeviceIndex]);
		String[] devExtents = _devices[_nextDeviceIndex].getExtents();
		String[] newDeviceExtents = new String[devExtents.length+1];
		System.arraycopy(devExtents, 0, newDeviceExtents, 0, devExtents.length);
		newDeviceExtents[newDeviceExtents.length - 1] = extentName;
		_devices[_nextDeviceIndex].setExtents(newDeviceExtents);

		// Rotates only after the bookkeeping, so the following extent goes to the next device.
		nextDevice();
		
		return ibd;
	}

	private void nextDevice() {
		// Rotate the device
		_nextDeviceIndex++;
		if (_nextDeviceIndex == _devices.length)
			_nextDeviceIndex = 0;
	}

	/**
	 * Accepts base plus exactly seven characters that DecimalFormat.parse accepts; parse only
	 * needs the text to start with a number, so digits followed by other characters also match.
	 */
	protected boolean isExtent(String extentName) {
		boolean match = false;
		if (extentName != null && extentName.startsWith(_baseName)) {
			if (extentName.length() == _baseName.length() + _formatPattern.length()) {
				String extent = extentName.substring(_baseName.length());
				try {
					_extentFormatter.parse(extent);
					match = true;
				} catch (ParseException ex) {}
			}
		}
		return match;
	}

	public abstract String[] locateExtents(String deviceName, String baseName, Properties prop);
	public abstract IBlockDevice openExtent(String deviceName, String extentName, String mode, long offset, long length, Properties prop) throws IOException;
	public abstract IBlockDevice createExtent(String deviceName, String extentName, long extentLength, Properties prop) throws IOException;
	public abstract void removeExtent(String deviceName, String extentName, Properties prop) throws IOException;
	public abstract void renameExtent(String deviceName, String extentName, String newExtentName, Properties prop) throws IOException;
	
	/**
	 * An inner class, so discoverExtents can call the enclosing group's locateExtents. A device
	 * starts active and is switched off only by a failed creation.
	 */
	public class DeviceEntry {
		private String _deviceName;
		private String[] _extents = new String[0];
		private boolean _deviceActive = true;
		public DeviceEntry(String deviceName) {
			_deviceName = deviceName;
		}
		protected String getDeviceName() {
			return _deviceName;
		}
		protected boolean isDeviceActive() {
			return _deviceActive;
		}
		protected void setDeviceActive(boolean act) {
			_deviceActive = act;
		}
		protected String[] getExtents() {
			return _extents;
		}
		protected void setExtents(String[] extents) {
			_extents = extents;
		}
		protected void resetExtents() {
			_extents = new String[0];
		}
		/**
		 * locateExtents may return null; the count is then 0 and getExtents returns an empty list.
		 */
		protected int discoverExtents(String baseName, Properties prop) {
			_extents = locateExtents(_deviceName, baseName, prop);
			if (_extents != null)
				return _extents.length;
			else {
				_extents = new String[0];
				return 0;
			}
		}
	}
}
