/*
 * Issues random login tokens for a connection, user and client token, and checks them later.
 * getLoginToken stores a TokenInfo in the shared map under a key built from all four strings.
 * validateToken looks that key up, accepts a WAITING entry once if it is checked within its
 * 5-second window, and then refreshes the entry's timestamp on each later check. A timer started
 * when the singleton is built calls cleanMap every 10 seconds to drop entries whose timestamp plus
 * wait time has passed. All map access is synchronized on the map itself.
 */
package com.ca.arcflash.webservice.service;

import com.ca.arcflash.webservice.FlashServiceErrorCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.log4j.Logger;

public class TokenManager {
	private Map<String,TokenInfo> tokens = new HashMap<String,TokenInfo>();
	
	private final static Logger logger = Logger.getLogger(TokenManager.class);	
	/**
	 * Lifetime in milliseconds given to each new entry, measured from its receivetime.
	 */
	private static final long DEFAULT_EXPIRED_TIME = 5 * 1000;
	private static final long DEFAULT_RECYCLE_TIME = (int)(DEFAULT_EXPIRED_TIME * 4);
	/**
	 * Sweep period of 10000 ms, twice the token lifetime.
	 */
	private static final long DEFAULT_RECYCLE_CHECKTIME = (int)(DEFAULT_EXPIRED_TIME * 2);
	/**
	 * One static timer thread runs the sweep for the whole process.
	 */
	private final static Timer timer = new Timer();
	
	private enum TokenStatus{
		WAITING,
		VALIDATED
	}
	/**
	 * Per-token record; status and receivetime change after creation, and only under the map's
	 * lock.
	 */
	private static class TokenInfo {
		public TokenInfo(String connnectioninfo, String logonuser,
				String clienttoken, long requesttime) {
			super();
			this.receivetime = System.currentTimeMillis();
			this.logonuser = logonuser;
			this.connnectioninfo = connnectioninfo;
			this.clientToken = clienttoken;
			this.status = TokenStatus.WAITING;
			this.waitingtime = DEFAULT_EXPIRED_TIME;
		}
		String connnectioninfo;
		String logonuser;
		String clientToken;
		String loginToken;
		TokenStatus status;
		long   receivetime = -1;
		long   waitingtime ;
	}
	/**
	 * Built eagerly, so the sweep starts as soon as the class is initialised.
	 */
	private static final TokenManager instance = new TokenManager();
	private TokenManager(){
		// Runs cleanMap at once and then every DEFAULT_RECYCLE_CHECKTIME milliseconds.
		timer.schedule(new TimerTask() {
			public void run(){
				cleanMap();
			}
		}, 0, DEFAULT_RECYCLE_CHECKTIME);
	}
	public final static TokenManager getInstance(){
		return instance;
	}
	/**
	 * Removes every entry whose deadline has passed, e.g. receivetime 1000 and waitingtime 5000 is
	 * removed by a sweep at 6000 or later, whether it is WAITING or VALIDATED.
	 */
	public final void cleanMap(){
		long nowtime = System.currentTimeMillis();
		synchronized (tokens) {
			// Keys are gathered first and removed after the loop, because removing from a HashMap
			// while iterating its entry set throws ConcurrentModificationException.
			List<String> needDeledKeys = new ArrayList<String>();
			Set<Entry<String, TokenInfo>> entries = tokens.entrySet();
			for(Entry<String, TokenInfo> entry:entries){
				TokenInfo token = entry.getValue();
				if(nowtime >= token.receivetime + token.waitingtime){
					needDeledKeys.add(entry.getKey());
				}
			}
			for(String key:needDeledKeys){
				tokens.remove(key);
			}
		}
	}
	public String getLoginToken(String connnectioninfo, String logonuser,
			String clienttoken, long requesttime) {
		// Each call creates a new entry, so repeated requests for the same user and client token
		// leave several independent tokens in the map.
		TokenInfo tinfo = new TokenInfo(connnectioninfo, logonuser, clienttoken, requesttime);
		tinfo.loginToken = generateToken(connnectioninfo, logonuser, clienttoken);
		String key = getKey(connnectioninfo, logonuser, clienttoken, tinfo.loginToken);
		synchronized (tokens) {
			tokens.put(key, tinfo); 
		}
		return tinfo.loginToken;
	}
	private String generateToken(String connnectioninfo, String logonuser,
			String clienttoken) {
		return UUID.randomUUID().toString();
	}
	private String getKey(String connnectioninfo, String logonuser,
			String clientToken, String loginToken) {
		return new StringBuilder(String.valueOf(connnectioninfo)).append("\\").append(logonuser)
				.append(":").append(clientToken).append("@").append(loginToken).toString();
	}
	private void cancleTimer() {
		timer.cancel();

	}
	/**
	 * Returns true or throws; it never returns false.
	 */
	public boolean validateToken(String connnectioninfo, String logonuser,
			String clienttoken, String loginToken) throws ServiceException {
		String key = getKey(connnectioninfo, logonuser, clienttoken, loginToken);
		// The map and the token's fields are read and written under the map's lock, as the sweep
		// does.
		synchronized (tokens) {
			TokenInfo token = tokens.get(key);
			if(token == null){
				logger.warn(new StringBuilder("Invalid Token Authentication.From:").append(connnectioninfo)
																			.append(",").append(logonuser)
																			.append(".Null Token").toString());
				// An unknown key, including one the sweep has already removed, is reported as
				// not-administrator rather than as expired.
				throw new ServiceException("", FlashServiceErrorCode.Login_NotAdministrator);
			}
			switch(token.status){
			case WAITING :
			
				// Example: an entry received at 1000 passes at 5999 but throws LoginExpired at
				// 6000; the expired entry stays until the next sweep.
				if(System.currentTimeMillis() - token.receivetime >= token.waitingtime){
					throw new ServiceException("", FlashServiceErrorCode.Login_LoginExpired);
				}
				if(token.clientToken.equals(clienttoken) && token.loginToken.equals(loginToken)){
					// The first successful check switches to VALIDATED and restarts the clock, so
					// the entry survives sweeps only while it keeps being checked within 5
					// seconds.
					token.status = TokenStatus.VALIDATED;
					token.receivetime = System.currentTimeMillis();
					return true;
				}else{
					logger.warn(new StringBuilder("Invalid Token Authentication.From:").append(connnectioninfo)
																				.append(",").append(logonuser).toString());
					throw new ServiceException("", FlashServiceErrorCode.Login_NotAdministrator);
				}

			// Later checks skip the expiry test and only refresh the timestamp.
			case VALIDATED :
				token.receivetime = System.currentTimeMillis();
				return true;
			default:
				logger.warn(new StringBuilder("Invalid Token Authentication.From:").append(connnectioninfo)
																			.append(",").append(logonuser).toString());
				throw new ServiceException("", FlashServiceErrorCode.Login_NotAdministrator);
			}
		}
	}
}
