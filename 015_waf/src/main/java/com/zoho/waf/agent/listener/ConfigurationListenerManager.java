/*
 * Keeps a process-wide registry, held in static fields, from each ConfigType to an ordered list of
 * callbacks, and delivers configuration notifications to them. The add methods validate their
 * arguments and pass each listener to populateListener, which skips duplicates and keeps a shared
 * counter capped at LISTENER_LIMIT. Incoming data flows from parseDataToNotify to notifyData to
 * notify: a JSON array of entries, each with a "key" and a "data" array, is dispatched value by
 * value to every listener of that key. Any failure along the way stops the rest of the run and
 * returns false.
 */
package com.zoho.waf.agent.listener;

import com.zoho.waf.util.function.BiConsumerWithException;
import com.zoho.waf.util.json.JSONFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigurationListenerManager {
	
	private static final Logger	LOGGER				= Logger.getLogger( ConfigurationListenerManager.class.getName() );
	
	/**
	 * Lists are created lazily by populateListener; a list emptied by removal stays mapped until
	 * the next add for that key replaces it.
	 */
	private static Map<ConfigType, List<BiConsumerWithException<ConfigType, JSONObject>>>	configTypeVsListeners	= new HashMap<>();
	
	private static final int														LISTENER_LIMIT		= 70;
	
	/**
	 * Counts registrations across all keys, so one listener added for three keys counts three;
	 * only a successful removal decrements it.
	 */
	private static int															listenerCount		= 0;
	
	public static void addListener( ConfigType key, BiConsumerWithException<ConfigType, JSONObject> listener ) {
		
		// Checked before anything else, so a call made at the limit throws IllegalStateException
		// even if every listener given is already registered.
		checkListenerLimitation();
		
		isValidConfigurationType( key );
		isValidListener( listener );
		
		populateListener( key, listener );
		
	}
	
	public static void addListener( Set<ConfigType> keys, BiConsumerWithException<ConfigType, JSONObject> listener ) {

		checkListenerLimitation();
		
		isValidListener( listener );
		isValidConfigurationTypes( keys );
		
		Iterator<ConfigType> keyIterator = keys.iterator();
		
		while( keyIterator.hasNext() ) {
			
			ConfigType key = keyIterator.next();
			
			// A null element inside an otherwise valid set is logged and skipped; the remaining
			// keys are still registered.
			if( key == null ) {
				LOGGER.log( Level.SEVERE, "key is null" );
				continue;
			}

			populateListener( key, listener );
		}
	}
	
	public static void addListeners( ConfigType key, List<BiConsumerWithException<ConfigType, JSONObject>> listeners ) {

		checkListenerLimitation();
		
		isValidConfigurationType( key );
		isValidListeners( listeners );
		
		Iterator<BiConsumerWithException<ConfigType, JSONObject>> listenerIterator = listeners.iterator();
		
		while( listenerIterator.hasNext() ) {
			
			BiConsumerWithException<ConfigType, JSONObject> listener = listenerIterator.next();
			
			if( listener == null ) {
				LOGGER.log( Level.SEVERE, "listener is null" );
				continue;
			}

			populateListener( key, listener );
		}
		
	}
	
	/**
	 * Returns true only when the listener was registered for this key; List.remove drops the first
	 * equal entry and the counter drops with it.
	 */
	public static boolean removeListenerForKey( ConfigType key, BiConsumerWithException<ConfigType, JSONObject> listener ) {

		isValidConfigurationType( key );
		isValidListener( listener );
		
		List<BiConsumerWithException<ConfigType, JSONObject>> listeners = configTypeVsListeners.get( key );
		
		if( listeners == null || listeners.isEmpty() ) {
			return false;
		}
		
		boolean status = listeners.remove( listener );
		
		if( status ) {
			listenerCount--;
		}
		
		return status;
		
	}
	
	private static void populateListener( ConfigType key, BiConsumerWithException<ConfigType, JSONObject> listener ) {
		
		List<BiConsumerWithException<ConfigType, JSONObject>> listeners = configTypeVsListeners.get( key );
		
		if( listeners == null || listeners.isEmpty() ) {
			listeners = new ArrayList<>();
			configTypeVsListeners.put( key, listeners );
		}
		
		// Matching uses equals, so one entry per listener and key is kept and a repeat add changes
		// nothing. The second limit check catches batches that cross the limit midway: with 69
		// registered, adding three new listeners registers the first (count 70) and throws on the
		// second, leaving the first in place.
		if( !listeners.contains( listener ) ) {
			
			checkListenerLimitation();
			
			listeners.add( listener );
			listenerCount++;
		}
		
	}
	
	/**
	 * Calls listeners in registration order. A key with no listeners also returns false, which
	 * makes the callers stop processing.
	 */
	private static boolean notify( ConfigType key, JSONObject value ) {
		
		List<BiConsumerWithException<ConfigType, JSONObject>> listeners = configTypeVsListeners.get( key );
		
		if( listeners == null || listeners.isEmpty() ) {
			LOGGER.log( Level.FINEST, "No listeners found for the given key : {0}", key.name() );
			return false;
		}

		Iterator<BiConsumerWithException<ConfigType, JSONObject>> wafListenerIterator = listeners.iterator();
		
		while( wafListenerIterator.hasNext() ) {
			
			BiConsumerWithException<ConfigType, JSONObject> listener = wafListenerIterator.next();
			
			try {
				listener.accept( key, value );
			}
			catch( Exception e ) {
				
				LOGGER.log( Level.SEVERE, "Exception occured while notifying, for key " + key + " and value " + value + "with listener " + listener, e );

				// Listeners after the failing one are skipped for this value, and the ones already
				// called are not undone.
				return false;
			}
			
		}
		
		return true;
	}
	
	/**
	 * Expects text like [{"key":"POLICY_ADD","data":[{...},{...}]}], which calls every POLICY_ADD
	 * listener once per data object, here twice. Stops at the first entry that fails, so later
	 * entries are never delivered.
	 */
	public static boolean parseDataToNotify( String data ) {
		
		JSONArray dataObj = null;
		try {
			dataObj = JSONFactory.library().desJSONArray( data );
		}
		catch( IOException e ) {
			LOGGER.log( Level.SEVERE, "Parsing data failed with exception:{0}", e.getMessage() );
			return false;
		}
		
		Iterator<Object> dataObjIterator = dataObj.iterator();
		
		while( dataObjIterator.hasNext() ) {
			
			// Elements must be JSON objects; the cast throws ClassCastException otherwise.
			JSONObject notificationData = (JSONObject) dataObjIterator.next();
			
			if( !notifyData(notificationData) ) {
				return false;
			}

		}
		
		return true;
	}

	public static boolean notifyData(JSONObject notificationData) {
		String keyString = notificationData.optString( "key" );
		ConfigType key = null;
		
		try {
			// The key must match a constant name exactly, case included; valueOf throws
			// IllegalArgumentException otherwise, which is logged and turned into false.
			key = ConfigType.valueOf( keyString );
		}
		catch( IllegalArgumentException e ) {
			LOGGER.log( Level.SEVERE, "Invalid Config Type, key : " + keyString, e );
			return false;
		}
		
		JSONArray valueArray = notificationData.optJSONArray( "data" );
		
		Iterator<Object> valueArrayIterator = valueArray.iterator();
		
		while( valueArrayIterator.hasNext() ) {
			
			JSONObject value = (JSONObject) valueArrayIterator.next();
			
			if( !notify( key, value ) ) {
				return false;
			}

		}
		
		return true;
	}
	
	private static void checkListenerLimitation() {
		
		// Allows adds while fewer than 70 registrations exist; at 70 or more every add path
		// throws.
		if( listenerCount < LISTENER_LIMIT ) {
			return;
		}
		
		LOGGER.log( Level.SEVERE, "Listener limit ({0}) has been reached, cannot add more listeners", LISTENER_LIMIT );
		throw new IllegalStateException( "Listener limit has been reached" );
	}
	
	private static void isValidConfigurationType( ConfigType configurationType ) {
		
		if( configurationType == null ) {
			throw new IllegalArgumentException( "Configuration Type is null" );
		}
		
	}
	
	private static void isValidListener( BiConsumerWithException<ConfigType, JSONObject> listener ) {
		
		if( listener == null ) {
			throw new IllegalArgumentException( "listener is null" );
		}
		
	}
	
	private static void isValidConfigurationTypes( Set<ConfigType> configurationTypes ) {
		
		if( configurationTypes == null ) {
			throw new IllegalArgumentException( "Configuration types set is null" );
		}
		
		if( configurationTypes.isEmpty() ) {
			throw new IllegalArgumentException( "Configuration types set is null" );
		}
		
	}
	
	private static void isValidListeners( List<BiConsumerWithException<ConfigType, JSONObject>> listeners ) {
		
		if( listeners == null ) {
			throw new IllegalArgumentException( "listeners list is null" );
		}
		
		if( listeners.isEmpty() ) {
			throw new IllegalArgumentException( "listeners list is empty" );
		}
		
	}
	
}
