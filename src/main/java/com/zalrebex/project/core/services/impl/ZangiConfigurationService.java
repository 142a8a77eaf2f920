/*
 * Singleton settings store that mirrors one private SharedPreferences file into a static in-memory
 * map. Every put updates the map at once and queues the value on a shared editor, and every get
 * reads only the map, so reads see values that are not yet saved. Values reach disk only through
 * commit, clear or a put with commit=true. The constructor loads all stored entries and makes sure
 * a current country ISO exists, which needs the common storage service to be reachable during
 * construction. Screen and display sizes are resolved once, cached in fields and preferences, and
 * measured from the device when nothing is stored.
 */
package com.zalrebex.project.core.services.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.core.model.country.Country;
import com.zalrebex.project.core.services.IZangiConfigurationService;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.ZangiConfigurationEntry;
import com.zalrebex.project.core.utils.contactutils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class ZangiConfigurationService extends BaseService implements
		IZangiConfigurationService {

	private SharedPreferences mSettings;
	private SharedPreferences.Editor mSettingsEditor;
	/**
	 * This is the only source the getters read; mSettings is never queried after construction.
	 * Values keep the boxed type they were stored with, and the typed getters cast them back.
	 */
	private static Map<String, Object> mSettingsCached;
	private static final String TAG = ZangiConfigurationService.class.getCanonicalName();

	/**
	 * Holder idiom: the instance, and with it the preference loading in the constructor, is
	 * created on the first getInstance() call, and JVM class initialization makes that happen
	 * once.
	 */
	private static class InstanceHolder {
		private final static ZangiConfigurationService instance = new ZangiConfigurationService();
	}

	public static ZangiConfigurationService getInstance() {
		return InstanceHolder.instance;
	}
	
	/**
	 * Zero means not yet resolved; each screen getter retries the lookup while its field is still
	 * zero.
	 */
	private int screenWidth = 0;
	private int screenHeight = 0;
	private int screenRealWidth = 0;
	private int screenRealHeight = 0;
	
	private int displayHeight = 0;
	
	@Override
	public boolean start() {
		Log.d(TAG, "starting...");
		return true;

	}

	@Override
	public boolean stop() {
		Log.d(TAG, "stopping...");
		return true;
	}

	@Override
	public boolean clear() {
		// The cache is emptied even when the editor is missing, so getters return their defaults
		// afterwards in both cases.
		mSettingsCached.clear();
        if (null == mSettingsEditor) {
            Log.e(TAG, "Settings are null");
            return false;
        }
        // Editor.clear() removes every stored key, and commit() writes synchronously and reports
        // whether it succeeded.
        return mSettingsEditor.clear().commit();
	}

    @Override
    public boolean commit() {
        if (null == mSettingsEditor) {
            Log.e(TAG, "Settings are null");
            return false;
        }
        // Flushes every put made with commit=false since the last commit; returns false when no
        // editor was ever created.
        return mSettingsEditor.commit();
    }

	private ZangiConfigurationService() {
        // With no main context, mSettings and mSettingsEditor stay null, every put returns false
        // and every get returns its default.
        Context mContext = MainApplication.Companion.getMainContext();
		mSettingsCached = new HashMap<String, Object>();
		if(mContext != null) {
			mSettings = mContext.getSharedPreferences(
                    "com.zalrebex.zangi.core.c.b",
					Context.MODE_PRIVATE);
			mSettingsEditor = mSettings.edit();
			Map<String, ?> entries = mSettings.getAll();
			// A fresh map replaces the empty one created above; entries are copied unchanged, so
			// each value keeps its stored type.
			mSettingsCached = new HashMap<String, Object>();
			for (Map.Entry<String, ?> entry : entries.entrySet()) {
				mSettingsCached.put(entry.getKey(), entry.getValue());
			}
			// Migration step: when only the country title is stored, the country is looked up by
			// that title and its ISO is cached under CURRENT_COUNTRY_ISO. If no country matches,
			// nothing is stored here and the next block supplies a default.
			if (!mSettingsCached.containsKey("CURRENT_COUNTRY_ISO")
					&& mSettingsCached.containsKey(Constants.CURRENT_COUNTRY)) {
				String countryTitle = (String) mSettingsCached
						.get(Constants.CURRENT_COUNTRY);
				Country country = MainApplication.Companion.getCommonStorageService()
						.getCountryByTitle(countryTitle);
				if (country != null) {
					// Queued without commit, so getString sees it at once but it reaches disk only
					// on a later commit.
					this.putString("CURRENT_COUNTRY_ISO",
							country.getIso());
				}
			}
			// Fallback: the first entry of getCountryList() becomes the default ISO. An empty list
			// makes get(0) throw IndexOutOfBoundsException during construction.
			if (!mSettingsCached.containsKey("CURRENT_COUNTRY_ISO")) {
				List<Country> countryList = MainApplication.Companion.getCommonStorageService().getCountryList();

				this.putString("CURRENT_COUNTRY_ISO",
						countryList.get(0).getIso());
			}
		}
	}

	@Override
	public boolean putString(final String entry, String value) {
		return this.putString(entry, value, false);
	}

	@Override
	public boolean putString(final String entry, String value, boolean commit) {
		if (null == mSettingsEditor) {
			Log.e(TAG, "Settings are null");
			return false;
		}
		update(entry, value);
		mSettingsEditor.putString(entry, value);
        if (commit) {
            return mSettingsEditor.commit();
        }
        return true;
	}

	@Override
	public boolean putInt(final String entry, int value) {
		return this.putInt(entry, value, false);
	}

	@Override
	public boolean putInt(final String entry, int value, boolean commit) {
		if (null == mSettingsEditor) {
			Log.e(TAG, "Settings are null");
			return false;
		}
		update(entry, value);
		mSettingsEditor.putInt(entry, value);
        if (commit) {
            return mSettingsEditor.commit();
        }
        return true;
	}
	
	@Override
	public boolean putBoolean(final String entry, boolean value) {
		return this.putBoolean(entry, value, false);
	}

	@Override
	public boolean putBoolean(final String entry, boolean value, boolean commit) {
		if (null == mSettingsEditor) {
			Log.e(TAG, "Settings are null");
			return false;
		}
		update(entry, value);
		mSettingsEditor.putBoolean(entry, value);
        if (commit) {
            return mSettingsEditor.commit();
        }
        return true;
	}
	
    @Override
    public boolean putFloat(final String entry, float value) {
        return this.putFloat(entry, value, false);
    }
    
    @Override
    public boolean putFloat(final String entry, float value, boolean commit) {
        if (null == mSettingsEditor) {
            Log.e(TAG, "Settings are null");
            return false;
        }
        update(entry, value);
        mSettingsEditor.putFloat(entry, value);
        if (commit) {
            return mSettingsEditor.commit();
        }
        return true;
    }
	
    @Override
    public boolean putLong(final String entry, long value) {
        return this.putLong(entry, value, false);
    }
    
    @Override
    public boolean putLong(final String entry, long value, boolean commit) {
        if (null == mSettingsEditor) {
            Log.e(TAG, "Settings are null");
            return false;
        }
        update(entry, value);
        mSettingsEditor.putLong(entry, value);
        if (commit) {
            return mSettingsEditor.commit();
        }
        return true;
    }
    
	@Override
	public boolean getBoolean(final String entry, boolean defaultValue) {
		if (null == mSettingsEditor) {
			Log.e(TAG, "Settings are null");
			return defaultValue;
		}
		// The editor null check only signals that no preferences were opened; the value itself
		// always comes from the cache. A value of another type stored under this key makes the
		// cast throw ClassCastException instead of returning the default.
		Object boolVal = mSettingsCached.get(entry);
		if (null == boolVal) {
			return defaultValue;
		} else {
			return (boolean) boolVal;
		}
	}

	@Override
	public String getString(final String entry, String defaultValue) {
		if (null == mSettingsEditor) {
			Log.e(TAG, "Settings are null");
			return defaultValue;
		}
		Object strVal = mSettingsCached.get(entry);
		if (null == strVal) {
			return defaultValue;
		} else {
			return (String) strVal;
		}
	}

	@Override
	public int getInt(final String entry, int defaultValue) {
		if (null == mSettingsEditor) {
			Log.e(TAG, "Settings are null");
			return defaultValue;
		}
		Object val = mSettingsCached.get(entry);
		if (null == val) {
			return defaultValue;
		} else {
			// (int) unboxes an Integer; a Long or a String stored under the same key throws
			// ClassCastException.
			return (int) val;
		}
	}
	
    @Override
    public float getFloat(final String entry, float defaultValue) {
        if (null == mSettingsEditor) {
            Log.e(TAG, "Settings are null");
            return defaultValue;
        }
        Object val = mSettingsCached.get(entry);
        if (null == val) {
            return defaultValue;
        } else {
            return (float) val;
        }
    }

    @Override
    public long getLong(String entry, long defaultValue) {
        if (null == mSettingsEditor) {
            Log.e(TAG, "Settings are null");
            return defaultValue;
        }
        Object val = mSettingsCached.get(entry);
        if (null == val) {
            return defaultValue;
        } else {
            // Works only for values stored as Long, for example through putLong; an Integer under
            // the key fails the cast.
            return (long) val;
        }
    }
    
    @Override
    public int getScreenWidth() {
        // Resolution order: the cached field, then the stored value read through the engine's
        // configuration service, then Utils.getSize, whose width is stored without commit. If the
        // measurement is also zero the field stays 0 and 480 is returned, so the whole chain
        // repeats on the next call. Example: nothing stored and 1080 measured gives 1080 on this
        // and every later call.
        if(this.screenWidth == 0) {
            this.screenWidth = ZangiEngine.getInstance().getConfigurationService().getInt("SCREEN_WIDHT.com.beint.zangi.core.c.b", 0);
            if(this.screenWidth == 0) {
                int[] size = com.zalrebex.project.core.utils.contactutils.Utils.getSize(this.getContext());
                ZangiEngine.getInstance().getConfigurationService().putInt("SCREEN_WIDHT.com.beint.zangi.core.c.b", size[0]);
                this.screenWidth = size[0];
                if(this.screenWidth == 0) {
                    return 480;
                }
            }
        }
        return this.screenWidth;
    }
    
    @Override
    public int getScreenHeight() {
        // Same chain as getScreenWidth, using size[1] and falling back to 640 when the measured
        // height is zero.
        if(this.screenHeight == 0) {
            this.screenHeight = ZangiEngine.getInstance().getConfigurationService().getInt("SCREEN_HEIGHT.com.beint.zangi.core.c.b", 0);
            if(this.screenHeight == 0) {
                int[] size = com.zalrebex.project.core.utils.contactutils.Utils.getSize(this.getContext());
                ZangiEngine.getInstance().getConfigurationService().putInt("SCREEN_HEIGHT.com.beint.zangi.core.c.b", size[1]);
                this.screenHeight = size[1];
                if(this.screenHeight == 0) {
                    return 640;
                }
            }
        }
        return this.screenHeight;
    }
    
    @Override
    public int getScreenHeight(int defValue) {
        // Same as getScreenHeight but returns defValue instead of 640. Both overloads share
        // screenHeight, so whichever one first resolves a non-zero height fixes it for the other.
        if(this.screenHeight == 0) {
            this.screenHeight = ZangiEngine.getInstance().getConfigurationService().getInt("SCREEN_HEIGHT.com.beint.zangi.core.c.b", 0);
            if(this.screenHeight == 0) {
                int[] size = com.zalrebex.project.core.utils.contactutils.Utils.getSize(this.getContext());
                ZangiEngine.getInstance().getConfigurationService().putInt("SCREEN_HEIGHT.com.beint.zangi.core.c.b", size[1]);
                this.screenHeight = size[1];
                if(this.screenHeight == 0) {
                    return defValue;
                }
            }
        }
        return this.screenHeight;
    }
    
    @Override
    public int getScreenRealWidth() {
        // Uses Utils.getRealSize instead of getSize, with its own key and field; a measured width
        // of zero falls back to 480.
        if(this.screenRealWidth == 0) {
            this.screenRealWidth = ZangiEngine.getInstance().getConfigurationService().getInt("SCREEN_REAL_WIDHTcom.beint.zangi.core.c.b", 0);
            if(this.screenRealWidth == 0) {
                int[] size = com.zalrebex.project.core.utils.contactutils.Utils.getRealSize(this.getContext());
                ZangiEngine.getInstance().getConfigurationService().putInt("SCREEN_REAL_WIDHTcom.beint.zangi.core.c.b",size[0]);
                this.screenRealWidth = size[0];
                if(this.screenRealWidth == 0) {
                    return 480;
                }
            }
        }
        return this.screenRealWidth;
    }
    
    @Override
    public int getScreenRealHeight() {
        // A measured real height of zero also returns 480, the same fallback the real width uses.
        if(this.screenRealHeight == 0) {
            this.screenRealHeight = ZangiEngine.getInstance().getConfigurationService().getInt("SCREEN_REAL_HEIGHTcom.beint.zangi.core.c.b", 0);
            if(this.screenRealHeight == 0) {
                int[] size = com.zalrebex.project.core.utils.contactutils.Utils.getRealSize(this.getContext());
                ZangiEngine.getInstance().getConfigurationService().putInt("SCREEN_REAL_HEIGHTcom.beint.zangi.core.c.b",size[1]);
                this.screenRealHeight = size[1];
                if(this.screenRealHeight == 0) {
                    return 480;
                }
            }
        }
        return this.screenRealHeight;
    }
    
    @Override
    public int getScreenRealHeight(int defValue) {
        // Variant that returns defValue and shares the screenRealHeight field with the overload
        // above.
        if(this.screenRealHeight == 0) {
            this.screenRealHeight = ZangiEngine.getInstance().getConfigurationService().getInt("SCREEN_REAL_HEIGHTcom.beint.zangi.core.c.b", 0);
            if(this.screenRealHeight == 0) {
                int[] size = com.zalrebex.project.core.utils.contactutils.Utils.getRealSize(this.getContext());
                ZangiEngine.getInstance().getConfigurationService().putInt("SCREEN_REAL_HEIGHTcom.beint.zangi.core.c.b",size[1]);
                this.screenRealHeight = size[1];
                if(this.screenRealHeight == 0) {
                    return defValue;
                }
            }
        }
        return this.screenRealHeight;
    }
    
   
    @Override
    public int getStickerRowWidth() {
        // Integer division of the configuration service's screen width, for example 1080 / 4 = 270
        // and 1083 / 4 = 270.
        return (getConfigurationService().getScreenWidth()) / 4;
    }
    
    @Override
    public int getDisplayHeight() {
    	// Unlike the screen getters, the measured height is saved with commit=true. A measured
    	// zero is saved too, so the next call reads 0 back and measures again.
    	if(displayHeight == 0) {
    		displayHeight = getConfigurationService().getInt(ZangiConfigurationEntry.DISPLAY_SIZE, 0);
    		if(displayHeight == 0) {
    			int height = Utils.getHeight(MainApplication.Companion.getMainContext());
    			displayHeight = height;
    			getConfigurationService().putInt(ZangiConfigurationEntry.DISPLAY_SIZE, height, true);
    		}
    	}
		return displayHeight;
    }

	/**
	 * Write-through to the cache, used by every put. An absent key is added first, then the loop
	 * sets the value on the matching entry, so the key ends up mapped to value whether it existed
	 * or not. synchronized makes concurrent puts through this method run one at a time.
	 */
	public synchronized void update(String key, Object value) {
		if (!mSettingsCached.containsKey(key)) {
			mSettingsCached.put(key, value);
		}

		for (Map.Entry<String, Object> entry : mSettingsCached.entrySet()) {
			if (entry.getKey().equals(key)) {
				entry.setValue(value);
			}
		}
	}
}
