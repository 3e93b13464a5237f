package com.ralvinia.smartcircle.core;

import com.ralvinia.smartcircle.tlv.TLVParser;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of known devices, each filed by key in exactly one of three lists (location, managers,
 * other), plus a map from sender address to device. The methods below keep at most one address
 * entry per key.
 */
public class DeviceList
{
	protected static DeviceList objInstance = null;

/**
 * Each address entry points at a device also held in one of the key maps; insertDevice and
 * resetDevices drop an entry only together with its key or when re-mapping it.
 */
ConcurrentHashMap<InetAddress,Device> mIPDevice = null;
ConcurrentHashMap<String,Device> mDeviceListLocation = null;
ConcurrentHashMap<String,Device> mDeviceListOther = null;
ConcurrentHashMap<String,Device> mDeviceListManagers = null;

	protected DeviceList() 
	{
		mIPDevice = new ConcurrentHashMap<InetAddress,Device>();
		mDeviceListLocation = new ConcurrentHashMap<String,Device>();
		mDeviceListOther = new ConcurrentHashMap<String,Device>();
		mDeviceListManagers = new ConcurrentHashMap<String,Device>();
	}

	/** Returns the singleton instance of device list.
	 * 
	 * @return The device list.
	 */
	public static DeviceList getInstance() 
	{
		if (objInstance == null)
		{
			objInstance = new DeviceList();
		}
		return objInstance;
	}

	/**
	 * Removes devices that have expired.
	 */
	public synchronized void resetDevices()
	{
		// Removing through the map while iterating is allowed because ConcurrentHashMap iterators
		// are weakly consistent and never throw ConcurrentModificationException.
		Iterator<java.util.Map.Entry<String,Device>> itr = mDeviceListLocation.entrySet().iterator();
		String key;
		java.util.Map.Entry<String,Device> ent;
		while(itr.hasNext())
		{
			ent = itr.next();
			if(ent.getValue().getRemoveTimeout())
			{
				key = ent.getKey();
				mDeviceListLocation.remove(key);

				// The address scan stops at the first match, which relies on one address per key;
				// the device is terminated before its address entry is dropped.
				Iterator<java.util.Map.Entry<InetAddress,Device>> itr2 = mIPDevice.entrySet().iterator();
				java.util.Map.Entry<InetAddress,Device> ent2; 
				while (itr2.hasNext()) 
				{
					ent2 = itr2.next();
					if (ent2.getValue().getKey().compareTo(key)==0)
					{
						ent2.getValue().terminate();
						mIPDevice.remove(ent2.getKey());
						break;
					}
				}
			}
		}

		itr = mDeviceListOther.entrySet().iterator();
		while(itr.hasNext())
		{
			ent = itr.next();
			if(ent.getValue().getRemoveTimeout())
			{
				key = ent.getKey();
				mDeviceListOther.remove(key);
				Iterator<java.util.Map.Entry<InetAddress,Device>> itr2 = mIPDevice.entrySet().iterator();
				java.util.Map.Entry<InetAddress,Device> ent2; 
				while (itr2.hasNext()) 
				{
					ent2 = itr2.next();
					if (ent2.getValue().getKey().compareTo(key)==0)
					{
						ent2.getValue().terminate();
						mIPDevice.remove(ent2.getKey());
						break;
					}
				}
			}
		}

		itr = mDeviceListManagers.entrySet().iterator();
		while(itr.hasNext())
		{
			ent = itr.next();
			if(ent.getValue().getRemoveTimeout())
			{
				key = ent.getKey();
				mDeviceListManagers.remove(key);
				Iterator<java.util.Map.Entry<InetAddress,Device>> itr2 = mIPDevice.entrySet().iterator();
				java.util.Map.Entry<InetAddress,Device> ent2; 
				while (itr2.hasNext()) 
				{
					ent2 = itr2.next();
					if (ent2.getValue().getKey().compareTo(key)==0)
					{
						ent2.getValue().terminate();
						mIPDevice.remove(ent2.getKey());
						break;
					}
				}
			}
		}
	}

	/** Parses the tags in the array into the specified device.
	 * 
	 * @param addr The IP address of the sender.
	 * @param value The tag values to parse.
	 * @param length The number of bytes in value.
	 * @param dev The device to fill with values contained in value.
	 * @throws Exception The value contains an invalid TLV.
	 */
	public synchronized void parseDevice(InetAddress addr, byte []value, int length, Device dev) throws Exception
	{
		// Level 1 makes the parser walk every tag in value instead of stopping after the first.
		TLVParser.parseTLV(addr, value, length, 1, dev);
	}

	/** Searches list of devices for one having the specified IP 
	 * address.
	 * 
	 * @param addr The IP address of the device to search for.
	 * @return The device, or <code>null</code> if the address was not
	 * found.
	 */
	public synchronized Device queryDevice(InetAddress addr)
	{
		return mIPDevice.get(addr);
	}
	
	/** Adds the device to the list matching its type, or copies its values
	 * into an already listed device with the same key.
	 * 
	 * @param addr The IP address of the device.
	 * @param dev The device to insert.
	 */
	public synchronized void insertDevice(InetAddress addr, Device dev)
	{
		Device old = null;
		String key = dev.getKey();

		// A device already in the location list is only refreshed in place; its address entry is
		// left as it was, even if addr differs.
		if(!mDeviceListLocation.containsKey(key))
		{
			// Managers are checked before other, so only the managers entry would be updated if a
			// key sat in both.
			if(mDeviceListManagers.containsKey(key))
			{
				old = mDeviceListManagers.get(key);
				old.copy(dev);
			}
			else if(mDeviceListOther.containsKey(key))
			{
				old = mDeviceListOther.get(key);
				old.copy(dev);
			}
			
			if(old != null)
			{
				// The existing object is kept and dev is discarded after its values are copied.
				// Any address previously mapped to this key is removed and then replaced by addr,
				// so a device that moved keeps one entry; the kept object goes on probing.
				Iterator<java.util.Map.Entry<InetAddress,Device>> itr = mIPDevice.entrySet().iterator();
				java.util.Map.Entry<InetAddress,Device> ent; 
				while (itr.hasNext()) 
				{
					ent = itr.next();
					if (ent.getValue().getKey().compareTo(key)==0)
					{
						if (ent.getValue() != old) ent.getValue().terminate();
						mIPDevice.remove(ent.getKey());
						break;
					}
				}
				
				mIPDevice.put(addr, old);
				
				return;
			}
			
			// Type 5 goes to managers, types 1 to 4 to location, any other type to other.
			if(dev.getDeviceType() == 5)
			{
				mDeviceListManagers.put(key, dev);
			}
			else if(dev.getDeviceType() == 1
					|| dev.getDeviceType() == 2
					|| dev.getDeviceType() == 3
					|| dev.getDeviceType() == 4)
			{
				mDeviceListLocation.put(key, dev);
			}
			else
			{
				mDeviceListOther.put(key, dev);
			}
			
			// A fresh device may reuse a key still mapped from an older address, so that entry is
			// cleared first.
			Iterator<java.util.Map.Entry<InetAddress,Device>> itr = mIPDevice.entrySet().iterator();
			java.util.Map.Entry<InetAddress,Device> ent; 
			while (itr.hasNext()) 
			{
				ent = itr.next();
				if (ent.getValue().getKey().compareTo(key)==0)
				{
					ent.getValue().terminate();
					mIPDevice.remove(ent.getKey());
					break;
				}
			}
			
			dev.ping();

			mIPDevice.put(addr, dev);
		}
		else
		{
			old = mDeviceListLocation.get(key);
			old.copy(dev);
		}
	}

	public int getDevicesManagerCount()
	{
		return mDeviceListManagers.size();
	}
	
	/**
	 * Returns a live view of the map values; later inserts and removals show through it.
	 */
	public Collection<Device> getDeviceManagersCollection() 
	{
		return mDeviceListManagers.values();
	}

	/**
	 * Builds a separate list, so later map changes do not affect it. Order follows map iteration,
	 * not insertion.
	 */
	public synchronized ArrayList<InetAddress> getListManagersIPAddress()
	{
		ArrayList<InetAddress> result = new ArrayList<InetAddress>();

		Iterator<java.util.Map.Entry<String,Device>> iterator = mDeviceListManagers.entrySet().iterator();
		java.util.Map.Entry<String,Device> e;
		Device d;
		while(iterator.hasNext())
		{
			e = iterator.next();
			d = e.getValue();
			result.add(d.getIP());
		}
		return result;
	}
	
	public int getDevicesCount()
	{
		return mDeviceListLocation.size();
	}
	
	public Collection<Device> getDeviceCollection() 
	{
		return mDeviceListLocation.values();
	}
}
