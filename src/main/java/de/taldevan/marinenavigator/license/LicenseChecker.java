/*
 * Verifies a device-bound license token kept in default shared preferences and fetches a new one
 * from a license server when needed. check needs the phone-state permission, then validateToken
 * decrypts the stored token and compares its device id and version code with this device and app,
 * and its expiry with the current time. A missing or invalid token shows managed dialog 14, and an
 * expired one starts a VerifyTask through requestOemLicense. Each VerifyTask arms a shared
 * 20-second timeout that finishes the app, unless a validated token is stored or an offline
 * refresh cancels it.
 */
package de.taldevan.marinenavigator.license;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import de.taldevan.marinenavigator.MarineNavigator;
import de.taldevan.marinenavigator.KeyDeriver;
import de.taldevan.marinenavigator.DeviceInfo;
import de.taldevan.marinenavigator.AppUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.spec.KeySpec;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class LicenseChecker {

	private static final String TAG = "de.taldevan.marinenavigator.v0.a";
	
	public enum LicenseStatus {
		VALID,
		NOT_YET_REGISTERED,
		INVALID,
		EXPIRED
	}
	
	/**
	 * Installed version code, sent to the server and required to equal the token's version field;
	 * -1 when the package lookup fails.
	 */
	private int versionCode;
	private Activity activity;
	
	public LicenseChecker(Activity activity) {
		super();
		this.activity = activity;
		
		try {
			versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			versionCode = -1;
		}
	}
	
	/**
	 * A null preference means no token was ever stored, which validateToken maps to
	 * NOT_YET_REGISTERED.
	 */
	private LicenseStatus loadStatus() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		String token = preferences.getString("token", null); 
		LicenseStatus status = validateToken(token);
		return status;
	}
	
	public void check() {
		// Without the permission nothing is validated on this call; the prompt's answer reaches
		// the activity under request code 10.
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE},
			        10);

		} else {
			LicenseStatus status = loadStatus();
			
			// VALID needs no action and falls through.
			if(status == LicenseStatus.NOT_YET_REGISTERED || status == LicenseStatus.INVALID) {
				activity.showDialog(14);
			} else if (status == LicenseStatus.EXPIRED) {
				// Builder code 0 with a null token takes VerifyTask's refresh branch, sending only
				// the device id.
				requestOemLicense(0, null);
			}
		}
	}
	
	public void retry() {
		check();
	}
	
	public void destroy() {
		timeoutHandler.removeCallbacks(timeoutRunnable);
		activity = null;
	}
	
	/**
	 * The token holds a 32-hex-character IV, then Base64 AES ciphertext from index 33. The
	 * plaintext lines are an ignored line, the device UUID, the expiry in epoch seconds and the
	 * version code. Fields that cannot be read keep their defaults and lead to INVALID.
	 */
	private LicenseStatus validateToken(String token) {
		LicenseStatus status;
		
		if(token != null) {
			UUID deviceId = null;
			int builderCode = 0;
			long expiry = 0;
			
			// 32 hex characters give the 16 bytes that an AES-CBC IV needs.
			IvParameterSpec iv = new IvParameterSpec(AppUtils.hexToBytes(token.substring(0, 32)));
			SecretKey key = KeyDeriver.deriveKey(new UUID(0,-1));
			
			byte[] raw = null;
			// A null key leaves raw null, so deviceId stays null and the result is INVALID.
			if(key != null) {
				try {
					Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
					cipher.init(Cipher.DECRYPT_MODE, key, iv);
					raw = cipher.doFinal(Base64.decode(token.substring(33), 0));
				} catch(Exception e) {
					raw = null;
					Log.e(TAG, "invalid token - decrypt exception", e);
				}
			}
			
			if(raw != null) {
				BufferedReader reader = null;
				try
		        {
					reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(raw)));
					String line = null;
					line = reader.readLine(); // first line is skipped
	                line = reader.readLine(); // device id
	                deviceId = UUID.fromString(line);
	                line = reader.readLine(); // expiry date
	                expiry = Long.parseLong(line);
	                line = reader.readLine(); // version code
	                builderCode = Integer.parseInt(line);
	                
		        } catch(IOException e) {
		        	Log.e(TAG, "invalid token - IO Exception", e);
		        } catch(NumberFormatException e) {
		        	Log.e(TAG, "invalid token - Number Format Exception", e);
		        } finally {
		        	if(reader != null) {
		        		try {
							reader.close();
						} catch (IOException e) {
							Log.e(TAG, "Cannot close buffer reader", e);
						}
		        	}
		        }
				
			}
				
		    // Expiry is only consulted after both the device id and the version code match.
		    if(deviceId != null && deviceId.equals(DeviceInfo.getInstance(activity).getDeviceId()) && builderCode == versionCode) {
		    	// The comparison is in seconds: 1700000000500 ms becomes 1700000000, and an expiry
		    	// equal to that is EXPIRED.
		    	if(expiry > (System.currentTimeMillis() / 1000)) {
		    		status = LicenseStatus.VALID;
		    	} else {
		    		status = LicenseStatus.EXPIRED;
		    	}
		    } else {
		    	status = LicenseStatus.INVALID;
		    }
		} else {
			status = LicenseStatus.NOT_YET_REGISTERED;
		}
		
		return status;
	}
	
	/**
	 * Static, so every checker and task shares one queue for the timeout runnable.
	 */
	static final Handler timeoutHandler = new Handler() {
        
	};
	
	/**
	 * Posted for 20 s by every VerifyTask, and removed on success, on an offline refresh, or by
	 * destroy.
	 */
	private static Runnable timeoutRunnable = new Runnable() {
	    public void run() {
	    	Toast.makeText(MarineNavigator.getInstance(), "License Verification Timeout", Toast.LENGTH_LONG).show();
	    	((MarineNavigator)MarineNavigator.getInstance()).finish();
	    }
	};
	
	/**
	 * Set while building the request. REFRESH_TOKEN also marks a buildable refresh request, and it
	 * decides between a log line and a toast on success.
	 */
	private enum RequestFailure {
		REFRESH_TOKEN,
		INVALID_BUILDER_CODE,
		INTERNAL_FAILURE
	}
	
	/**
	 * Builds the request in the constructor on the caller's thread, fetches in doInBackground, and
	 * acts on the result in onPostExecute.
	 */
	private class VerifyTask extends AsyncTask<Void, Float, String> {

		private URL url;
		private RequestFailure requestFailure;
		
		public VerifyTask (UUID deviceId, int builderCode, int versionCode, String token) {
			super();
			
			url = null;
			requestFailure = null;
			
			// Armed before building, so construction failures stay covered until onPostExecute
			// resolves them.
			timeoutHandler.postDelayed(timeoutRunnable, 20000);
			
			try {
				if(token != null) {
					// The builder code selects the salt key; null means the code is not
					// recognised.
					SecretKey symKey = KeyDeriver.deriveKey(new UUID(0,builderCode));
					
					if(symKey != null) {
						char[] tokenKey = token.toCharArray();
						SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
						// PBKDF2 derives a 256-bit HMAC key from the token as the password and the
						// builder key's bytes as the salt, over 2000 iterations.
						KeySpec spec = new PBEKeySpec(tokenKey, symKey.getEncoded(), 2000, 256);
						SecretKey tmp = factory.generateSecret(spec);
						SecretKey secret = new SecretKeySpec(tmp.getEncoded(), "HmacSHA256");
			
						Mac mac = Mac.getInstance("HmacSHA256");
						mac.init(secret);
						// Values are joined without separators: builderCode 7 and versionCode 15
						// append "715" to the id.
						byte[] rawHmac = mac.doFinal((deviceId.toString() + builderCode + Integer.toString(versionCode)).getBytes());
					    // Android's default Base64 flag appends a newline, which URL encoding
					    // escapes for the query.
					    byte[] encodedHmac = Base64.encode(rawHmac, 0);
						
						url = new URL("http://licensing.example/LicenseVerificator.php?did=" + deviceId.toString() + "&cid=" + builderCode + "&vc=" + Integer.toString(versionCode) + "&hmac=" + URLEncoder.encode(new String(encodedHmac), "UTF-8"));
					} else {
						requestFailure = RequestFailure.INVALID_BUILDER_CODE;
					}
				} else {
					// A null token asks the server to reissue the token for this device.
					url = new URL("http://licensing.example/LicenseVerificator.php?did=" + deviceId);
					requestFailure = RequestFailure.REFRESH_TOKEN; 
				}
			} catch (Exception e) {
				Log.e(TAG, "Could not build request - Exception", e);
				requestFailure = RequestFailure.INTERNAL_FAILURE; 
			}
		}
		
		@Override
		protected String doInBackground(Void... arg0) {
			String result = null;
			HttpURLConnection connection = null;
			
			// With no URL there is no request, and a null result is returned.
			if(url != null) {
				try {
				    connection = (HttpURLConnection)url.openConnection();
				    // Each 5 s limit stays well within the 20 s overall timeout.
				    connection.setConnectTimeout(5000);
				    connection.setReadTimeout(5000);
				    InputStream in = new BufferedInputStream(connection.getInputStream());
	
				    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				    int read;
				    byte[] buff = new byte[1024];
				    while ((read = in.read(buff)) != -1) {
				        buffer.write(buff, 0, read);
				    }
	
				    result = new String(buffer.toByteArray());
				} catch(IOException e) {
				    Log.e(TAG, "License Server not reachable - IO Exception", e);
				    result = null;
				} catch(Exception e) {
					Log.e(TAG, "Unexpected connection error - Exception", e);
				    result = null;
				} finally {
				    if(connection != null){
				        connection.disconnect();
				    }
				}
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Success needs a body starting with "OK" and a newline after index 0, with the rest
			// validating as VALID. For example, "OK\nabc" splits at 2 and passes "abc".
			if(result != null) {
				if (result.startsWith("OK")) {
					int separatorIndex = result.indexOf('\n');
					if (separatorIndex > 0) {
						String token = result.substring(separatorIndex + 1);
						LicenseStatus status = validateToken(token);
						if (status == LicenseStatus.VALID) {
							SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
							SharedPreferences.Editor editor = preferences.edit();
							editor.putString("token", token);  
							// commit writes synchronously, so the next loadStatus sees the new
							// token.
							editor.commit();
							
							if(requestFailure != null && requestFailure == RequestFailure.REFRESH_TOKEN) {
								Log.i(TAG, "Token successfully refreshed");
							} else {
								Toast.makeText(MarineNavigator.getInstance(), "MarineNavigator OEM successfully activated", Toast.LENGTH_LONG).show();
							}
							
							timeoutHandler.removeCallbacks(timeoutRunnable);
							
							return;
						}
					}
				} 
				
				// Any other non-null body is shown to the user, and the app finishes.
				Toast.makeText(MarineNavigator.getInstance(), "Invalid license resonse.\n" + result, Toast.LENGTH_LONG).show();
			    ((MarineNavigator)MarineNavigator.getInstance()).finish();
			} else {
				// A null result with no recorded failure means the request was built but the
				// connection or read failed.
				if(requestFailure == null) {
					Toast.makeText(MarineNavigator.getInstance(), "License Server not reachable", Toast.LENGTH_LONG).show();
				    ((MarineNavigator)MarineNavigator.getInstance()).finish();
				} else {
					switch(requestFailure) {
					// A refresh that cannot connect is tolerated: the timeout is cancelled and the
					// app keeps running.
					case REFRESH_TOKEN:
						Log.i(TAG, "no connection to refresh token - cancel verification timeout");
						timeoutHandler.removeCallbacks(timeoutRunnable);
						break;
					case INVALID_BUILDER_CODE: 
						Toast.makeText(MarineNavigator.getInstance(), "Invalid Builder Code", Toast.LENGTH_LONG).show();
						((MarineNavigator)MarineNavigator.getInstance()).finish();
						break;
					case INTERNAL_FAILURE:
						Toast.makeText(MarineNavigator.getInstance(), "Internal Failure", Toast.LENGTH_LONG).show();
						((MarineNavigator)MarineNavigator.getInstance()).finish();
						break;
					}
				}
			}
		}
	}
	
	/**
	 * A non-null token becomes the PBKDF2 password, and null requests a refresh. Each call creates
	 * a new task and posts another timeout.
	 */
	public void requestOemLicense(int builderCode, String token) {
		VerifyTask verifyTask = new VerifyTask(DeviceInfo.getInstance(activity).getDeviceId(), builderCode, versionCode, token);
    	verifyTask.execute();
	}

	public void onResume() {
	}
}
