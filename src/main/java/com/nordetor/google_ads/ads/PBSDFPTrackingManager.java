/*
 * Tracks device location through Android's LocationManager and pushes each fix to subscribed
 * listeners. init registers a network listener when that provider is enabled and a GPS listener
 * whenever either provider is enabled. It seeds the cached location from last-known fixes and
 * tells listeners whether GPS is on. The inner listener classes write each fix into the shared
 * location field and fan it out. The GPS listener also removes the network listener when GPS
 * becomes available and re-registers it when GPS drops out. Listeners must subscribe before init
 * to get the GPS status calls.
 */
package com.nordetor.google_ads.ads;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;

public class PBSDFPTrackingManager {
	
	private static final String TAG = "TrackingManager";	
	private static final int MAX_TIME_ACTIVE = 15;
	
	private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;
	/**
	 * A zero minimum time and a 10 m minimum distance mean updates are limited only by movement of
	 * at least 10 metres.
	 */
	private static final long MIN_TIME_BW_UPDATES = 0;
	
	protected final boolean               			error;		
	protected TrackingNetWorkManagerLocationListener	locationListenerNetwork;
	protected TrackingGPSManagerLocationListener		locationListenerGPS;	
	
	/**
	 * Last fix from either provider; whichever reported most recently wins. Null until the first
	 * fix arrives.
	 */
	private Location 									location;
    private Timer                       				timer;
	protected final Context 							appContext;
	// Copy-on-write, so a listener may unsubscribe itself from its callback.
	protected final CopyOnWriteArrayList<PBSDFPTrackingManagerListener> 	listeners;	
	protected final LocationManager 					lm;
	/**
	 * Set true by init and false by stop.
	 */
	protected boolean           						isActive = false;
	
	
	/**
	 * gpsActivate and gpsDesactivate are called only from init; the position callbacks are called
	 * for each fix.
	 */
	public interface PBSDFPTrackingManagerListener{
		void gpsActivate();
		void gpsDesactivate();
		void setNetworkPosition(Location loc);
		void setGPSPosition(Location loc);
	}		

	/**
	 * Only acquires the LocationManager; nothing is registered until init runs.
	 */
	public PBSDFPTrackingManager(final Context ctx){
		this.error = false;
		this.appContext = ctx; 
		this.listeners = new CopyOnWriteArrayList<PBSDFPTrackingManagerListener>();		
		this.lm = (LocationManager) appContext.getSystemService(ctx.LOCATION_SERVICE); 					
	}		
	
	public void init(){
		isActive = true;
		// getting GPS status
        Boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
 
        // getting network status
        Boolean network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
 
        // With both providers disabled, nothing is registered and no listener is notified.
        if (!gps_enabled && !network_enabled) {
        } else {        	        	
        		Location loc = null;
        		Location loc1 = null;        		
        		Criteria criteria = new Criteria();
        		// One Criteria object serves both branches; only its accuracy is changed before
        		// each getBestProvider call.
        		criteria.setPowerRequirement(Criteria.POWER_HIGH); // Chose your desired power consumption level.
        		criteria.setSpeedRequired(true);   // Chose if speed for first location fix is required.
        		criteria.setBearingRequired(true); // Choose if you intend to use speed and/or bearing information i.e. false if only altitude is required 
        			// First check network
	         if (network_enabled) {
	        		 criteria.setAccuracy(Criteria.ACCURACY_COARSE);
	        		 locationListenerNetwork = new TrackingNetWorkManagerLocationListener();     		 
        			 lm.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES,MIN_DISTANCE_CHANGE_FOR_UPDATES, this.locationListenerNetwork);     			 
    				 // getBestProvider considers only enabled providers and may return one other
    				 // than the network provider, yet that fix is still delivered through
    				 // setNetworkPosition.
    				 String strLocationProvider = lm.getBestProvider( criteria, true );	         
    				 loc = lm.getLastKnownLocation(strLocationProvider);    	         	    				
    				 if (loc != null)
    					 setNetWorkLocationToListeners(loc);
   	 	}	         
	         // Second check Gps
	         locationListenerGPS = new TrackingGPSManagerLocationListener();     		 
        	 // Registered even when gps_enabled is false, so stop always has a GPS listener to
        	 // remove.
        	 lm.requestLocationUpdates( LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES,MIN_DISTANCE_CHANGE_FOR_UPDATES, this.locationListenerGPS);
	        if (gps_enabled){	        	        	        	
    	        criteria.setAccuracy(Criteria.ACCURACY_FINE);
    	        String strLocationProvider = lm.getBestProvider( criteria, true );    	        
    	        loc1 = lm.getLastKnownLocation(strLocationProvider);	    	        
    	        // Unlike the network branch, the last GPS fix is only cached and is not pushed to
    	        // listeners.
    	        if (loc1 != null)
    	        	location = loc1;
    	        for(PBSDFPTrackingManagerListener listener: listeners){
    	        	listener.gpsActivate();
    	        }
	        }
	        else{
    	        for(PBSDFPTrackingManagerListener listener: listeners){
    	        	listener.gpsDesactivate();
    	        }	    	        
	        }	        
        	}
	}

	public void initGPS(){}
	
	/**
	 * Both setters overwrite the shared location, so getLocation reflects whichever provider
	 * called last.
	 */
	private void setNetWorkLocationToListeners(final Location loc){
		location = loc;
        for(PBSDFPTrackingManagerListener listener: listeners){
        	listener.setNetworkPosition(loc);
        }
	}
	
	private void setGPSLocationToListeners(final Location loc){
		location = loc;
        for(PBSDFPTrackingManagerListener listener: listeners){
        	listener.setGPSPosition(loc);
        }
	}
	
	public Location getLocation(){
		return location;
	}	
	
	/**
	 * stop finding current location
	 */
	public void stop(){
	    // The network listener may already be null after a GPS status change; the null check skips
	    // it then.
	    if(lm != null && locationListenerNetwork != null) {
	    	lm.removeUpdates(locationListenerNetwork);
	    }
	    if(lm != null && locationListenerGPS != null) {
	    	lm.removeUpdates(locationListenerGPS);
	    }	    
	    isActive = false;
	}
	
	public void subscribe(final PBSDFPTrackingManagerListener listener){
		// Duplicate subscriptions are ignored, so each listener is notified once per event.
		if (listeners.contains(listener) == false){
			listeners.add(listener);
		}
	}
	
	public void unsubscribe(final PBSDFPTrackingManagerListener listener){
		if (listeners.contains(listener) == true){
			listeners.remove(listener);
			// Removing the last listener stops both providers; a later subscribe does not restart
			// them, so init must be called again.
			if (listeners.size() == 0){
				stop();
			}
		}
	}

	public boolean isActive(){
		return isActive;
	}	
	
	/**
	 * Non-static inner class so callbacks can reach the outer manager's fields and notify methods.
	 */
	class TrackingNetWorkManagerLocationListener implements LocationListener {

		public void onLocationChanged(final Location loc) {									
			Log.d(TAG, "LocationChanged NetworkProvider-- Lat: "+loc.getLatitude()+" Long: "+loc.getLongitude()+" Alt: "+loc.getAltitude());
			setNetWorkLocationToListeners(loc);
		}

		public void onProviderDisabled(String provider) {
			Log.d(TAG, "onProviderDisabled NetworkProvider: "+provider);					
		}

		public void onProviderEnabled(String provider) {
			Log.d(TAG, "onProviderDisabled NetworkProvider: "+provider);			
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.d(TAG, "onStatusChanged NetworkProvider: "+provider+" Status: "+status);
		}
	}
	
	class TrackingGPSManagerLocationListener implements LocationListener {

		public void onLocationChanged(final Location loc) {
						
			Log.d(TAG, "LocationChanged GPSProvider-- Lat: "+loc.getLatitude()+" Long: "+loc.getLongitude()+" Alt: "+loc.getAltitude());
			setGPSLocationToListeners(loc);
		}

		public void onProviderDisabled(String provider) {
			Log.d(TAG, "onProviderDisabled GPSProvider: "+provider);					
		}

		public void onProviderEnabled(String provider) {
			Log.d(TAG, "onProviderDisabled GPSProvider: "+provider);			
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.d(TAG, "onStatusChanged GPSProvider: "+provider+" Status: "+status);
			// Reacts only to status changes reported for the GPS provider.
			if(provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER)){							
				if(status == LocationProvider.AVAILABLE && locationListenerNetwork != null) {
					//Entra si recupero GPS y existe Network
					lm.removeUpdates(locationListenerNetwork);							
					// Clearing the field lets stop skip it and lets the unavailable branch below
					// register a fresh listener.
					locationListenerNetwork = null;
				}			 
				if(status == LocationProvider.TEMPORARILY_UNAVAILABLE || status == LocationProvider.OUT_OF_SERVICE){
					// drop any previous network listener so only one stays registered
					if (locationListenerNetwork != null)
						lm.removeUpdates(locationListenerNetwork);
					// Restores network fixes as a fallback while GPS is temporarily unavailable or
					// out of service.
					locationListenerNetwork = new TrackingNetWorkManagerLocationListener();            					
					lm.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES,MIN_DISTANCE_CHANGE_FOR_UPDATES, locationListenerNetwork);							
				}
			}			
		}
	}
}
