/*
 * Builds the userInit POST request from a login type, an id, a token and the App's device id, and
 * on reply parses the JSON into a UserInitResponse that getResponse returns. The response wraps
 * that JSON and fills two lists of RegisterationItem: questions still missing, from
 * registrationItems, and questions already collected, from registrationCollectedItems, each with
 * an answer preset from its default value. When a context is given, the first collected question
 * of type 1 has its country code compared with the SIM's ISO country. On a definite mismatch that
 * question is emptied, moved to the front of the missing list, and missingQuestions is raised by
 * one. Both classes are Parcelable and write their JSON string followed by the state they keep
 * outside it.
 */
package com.obdarex.api.methods.user;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.obdarex.App;
import com.obdarex.Globals;
import com.obdarex.Logger;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.ObdarexObject;
import com.obdarex.api.data.GlobalString;

import java.util.ArrayList;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInit extends APIMethod {
	/**
	 * The two login types are sent unchanged as the integer loginType parameter; the constructor
	 * does not check the value.
	 */
	public static final int TYPE_FACEBOOK = 0;
	public static final int TYPE_OBDAREX = 1;

	/**
	 * Application context, kept so parse can hand it to UserInitResponse for the SIM country
	 * lookup.
	 */
	private Context mContext;
    /**
     * Stays null until parse runs, so getResponse returns null before a reply has been handled.
     */
    private UserInitResponse mResponse;

	/**
	 * loginType should be TYPE_FACEBOOK or TYPE_OBDAREX. The application context must be an App, or
	 * the cast for the device id throws ClassCastException.
	 */
	public UserInit(Context context, int loginType, String id, String acessToken) {
		
		super(context);
        mContext = context.getApplicationContext();
		addParams("loginType", loginType);
		addParams("valId", id);
		addParams("token", acessToken);

        addParams("device", ((App) context.getApplicationContext()).getDeviceId_2());
	}

    public UserInitResponse getResponse() {
        return mResponse;
    }
	
	@Override
	protected int getRequestType() {
		return REQUEST_POST;
	}

	@Override
	protected String getPath() {
		return "/WCFUser.svc/userInit";
	}

	@Override
	protected boolean parse(JSONObject response) throws JSONException {
		// Returns true for any JSON object; the response constructor reads the arrays with opt
		// methods, so missing keys only leave the lists empty.
		mResponse = new UserInitResponse(mContext, response);
		return true;
	}
	
	/**
	 * Unparcelling rebuilds the response from the JSON string and the parcelled item lists, with a
	 * null context, so the SIM country check does not run again.
	 */
	public static class UserInitResponse extends ObdarexObject implements Parcelable {

		public static final int STATUS_UNAUTHENTICATED = 0;
		public static final int STATUS_UNRREGISTERED = 1;
		public static final int STATUS_BLOCKED = 2;
		public static final int STATUS_TEMP = 3;
		public static final int STATUS_LEGIT = 4;
		public static final int STATUS_VIRAL = 5;
		
		public static final int GENDER_MALE = 0;
		public static final int GENDER_FEMALE = 1;

        @SuppressWarnings("UnusedDeclaration")
		public static final Creator<UserInitResponse> CREATOR = new Creator<UserInitResponse>() {
			@SuppressWarnings("ConstantConditions")
			@Override
			public UserInitResponse createFromParcel(Parcel source) {
				// Stays null when the parcelled string is not valid JSON, because the
				// JSONException is swallowed, so a reader of the parcel can receive null.
				UserInitResponse userInitResponse = null;
				try {
					userInitResponse = new UserInitResponse(source);
				} catch (JSONException e) {
				}
				return userInitResponse;
			}

			@Override
			public UserInitResponse[] newArray(int size) {
				return new UserInitResponse[size];
			}
		};

		/**
		 * Questions still to be answered; the country question may be inserted at index 0 when its
		 * collected answer does not match the SIM.
		 */
		private ArrayList<RegisterationItem> mRegisterationItems;
        /**
         * Questions already answered, each with mAnswer preset from its default value.
         */
        private ArrayList<RegisterationItem> mCollectedItems;
		
		public UserInitResponse(Context context, JSONObject json) {
			super(json);
			
			mRegisterationItems = new ArrayList<RegisterationItem>();
			// optJSONArray yields null for a missing or non-array key, which leaves the list
			// empty; entries that are not objects are dropped by the null check.
			JSONArray regItems = json.optJSONArray("registrationItems");
			
			if (regItems != null) {
				for (int i = 0; i < regItems.length(); i++) {
					JSONObject obj = regItems.optJSONObject(i);
					if (obj != null) {
						RegisterationItem regItem = new RegisterationItem(obj);
						mRegisterationItems.add(regItem);
					}
				}
			}

            mCollectedItems = new ArrayList<RegisterationItem>();
            JSONArray collectedItems = json.optJSONArray("registrationCollectedItems");
            if (collectedItems != null) {
                for (int i = 0; i < collectedItems.length(); i++) {
                    JSONObject obj = collectedItems.optJSONObject(i);
                    if (obj != null) {
                        RegisterationItem regItem = new RegisterationItem(obj);
                        // the answer is the default value up to the first comma
                        String answer = regItem.getDefaultValue();
                        // For example a default value of a,b,c gives the answer a; a value with no
                        // comma is used whole.
                        if (answer.contains(",")) {
                            answer = answer.split(",")[0];
                        }
                        regItem.setAnswer(answer);
                        mCollectedItems.add(regItem);
                    }
                }
            }

            // Remove country question that doesn't match local SIM country,
            // and allow the user to update it to the correct country.
            if (context != null) {
                // Skipping this when the context is null keeps unparcelling from raising
                // missingQuestions again, since the raised value is already stored in the JSON.
                fixCollectedCountryToMatchLocal(context);
            }
		}


        /**
         * Remove country question that doesn't match local SIM country,
         * and allow the user to update it to the correct country.
         * @param context   context is needed in order to determine local SIM country
         */
        private void fixCollectedCountryToMatchLocal(Context context) {
            // A ListIterator lets the mismatched item be removed during the loop without a
            // ConcurrentModificationException.
            ListIterator<RegisterationItem> iter = mCollectedItems.listIterator();
            while (iter.hasNext()) {
                RegisterationItem regItem = iter.next();

                // remove country, if SIM country differ from current default answer
                if (regItem.getQuestionType() == 1) {
                    // Only the first collected item of question type 1 is examined: the break
                    // below ends the loop whether or not that item was moved.
                    if (!isSameCountry(context, regItem)) {
                        iter.remove();
                        regItem.clearDefaultValues();

                        // Add country question to the missing questions
                        mRegisterationItems.add(0, regItem);

                        // force the user to register with correct country details
                        int curMissingQuestions = getMissingQuestions();
                        // The raised count is written back into the JSON, so getMissingQuestions
                        // and a later parcel both see it; for example 2 missing questions become
                        // 3.
                        setInt("missingQuestions", ++curMissingQuestions);
                    }

                    break;
                }
            }
        }

        /**
         * Returns null if getting the telephony service or the call throws; getSimCountryIso gives
         * an ISO country code, or an empty string when none is available.
         */
        private String getSIMCountryCode(Context context) {
            String simCountry = null;
            try {
                TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                simCountry = telMgr.getSimCountryIso();
            } catch (Exception ignored) {}

            return simCountry;
        }

        /**
         * Answers true unless both codes are known and differ: no SIM country, an empty default
         * value, or a name with no code all count as the same country. For example SIM us against
         * a looked-up code US matches, since the comparison ignores case.
         */
        private boolean isSameCountry(Context context, RegisterationItem regItem) {
            String simCountry = getSIMCountryCode(context);
            if (!TextUtils.isEmpty(simCountry)) {
                String answer = regItem.getDefaultValue();
                if (!TextUtils.isEmpty(answer)) {

                    // the country name is the first ';' separated element
                    String countryName = answer.split(";")[0];
                    // getCountryCode returns an empty string when no name matches, and the check
                    // below then falls through to true.
                    String regCountry = getCountryCode(countryName);
                    if (!TextUtils.isEmpty(regCountry)) {
                        return regCountry.equalsIgnoreCase(simCountry);
                    }
                }
            }

            return true;
        }

        /**
         * Get the country code that matches the country name.
         * @param name    country name provided by the server
         * @return        country code, or an empty string if none matches
         */
        private String getCountryCode(String name) {
            String code = "";

            // The list holds name-to-code pairs; the name is matched ignoring case and the first
            // match wins.
            ArrayList<GlobalString> codes = Globals.getInstance().getList("country_code_relation");
            if (codes == null) {
                Logger.l("empty country code lists for: " + name);
                return code;
            }

            for (GlobalString gs : codes) {
                String key = gs.getKey();
                if (key != null && key.equalsIgnoreCase(name)) {
                    code = gs.getValue();
                    break;
                }
            }

            return code;
        }

		public int getMissingQuestions() {
			return getInt("missingQuestions");
		}
		
		public int getStatus() {
			return getInt("registrationStatus");
		}
		
		public String getObdarexId() {
			return getString("obdarexId");
		}
		
		public String getObdarexToken() {
			return getString("obdarexToken");
		}
		
		public String getFirstName() {
			return getString("fName");
		}

        public String getLastName() {
            return getString("lName");
        }

		public int getGender() {
			return getInt("gender");
		}
		
		public ArrayList<RegisterationItem> getRegisterationItems() {
			return mRegisterationItems;
		}

        public ArrayList<RegisterationItem> getCollectedItems() {
            return mCollectedItems;
        }

        /**
         * Returns the first missing item with the given question type, or null when there is none.
         */
        public RegisterationItem getRegisterationItem(int type) {
            for (RegisterationItem item : mRegisterationItems) {
                if (item.getQuestionType() == type) {
                    return item;
                }
            }

            return null;
        }

        /**
         * Same first-match search as getRegisterationItem, but over the collected items.
         */
        public RegisterationItem getCollectedItem(int type) {
            for (RegisterationItem item : mCollectedItems) {
                if (item.getQuestionType() == type) {
                    return item;
                }
            }

            return null;
        }

        /**
         * Gives the same result as getRegisterationItem(6).
         */
        public RegisterationItem getPhotoItem() {
            for (RegisterationItem item : mRegisterationItems) {
                // question type 6 is the profile picture question
                if (6 == item.getQuestionType()) {
                    return item;
                }
            }

            return null;
        }

		public String getUserImage() {
			return getString("userImage");
		}

        // returns true if only the photo upload question is missing
        public boolean isPhotoUploadMissingOnly() {
            // An empty list gives false, and two or more items give false even if one of them is
            // the photo question.
            return mRegisterationItems.size() == 1 &&
                   6 == mRegisterationItems.get(0).getQuestionType();
        }

        // allows local manipulation of the registration status
        public void setStatus(int status) {
            // Only the wrapped JSON changes; nothing is sent to the server, and the new value
            // travels with the JSON when parcelled.
            setInt("registrationStatus", status);
        }

        // Parcelable
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The JSON is written, followed by both item lists as they stand, so a moved country
            // question and the collected answers survive reading.
            dest.writeString(getJSON().toString());
            // The write order of JSON, missing list, then collected list must match the reading
            // order in the Parcel constructor.
            dest.writeTypedList(mRegisterationItems);
            dest.writeTypedList(mCollectedItems);
        }

        public static class RegisterationItem extends ObdarexObject implements Parcelable {
            /**
             * mAnswer and mSkipped live outside the JSON; only mAnswer is written to the parcel,
             * so mSkipped reads back as false.
             */
            private String mAnswer;
            private boolean mSkipped;

            @SuppressWarnings("ConstantConditions")
            public static final Creator<RegisterationItem> CREATOR = new Creator<RegisterationItem>() {
                @Override
                public RegisterationItem createFromParcel(Parcel source) {
                    RegisterationItem item = null;
                    try {
                        item = new RegisterationItem(source);
                    } catch (JSONException e) {
                    }

                    return item;
                }

                @Override
                public RegisterationItem[] newArray(int size) {
                    return new RegisterationItem[size];
                }
            };

            public RegisterationItem(JSONObject json) {
                super(json);
            }

            public String getDefaultValue() {
                return getString("defaultValue");
            }

            // return null in case of empty default value
            public String[] getDefaultValues() {
                String defaultValue = getString("defaultValue");
                // For example a;b gives the array [a, b]; a null or empty value gives null rather
                // than an empty array.
                return !TextUtils.isEmpty(defaultValue) ? defaultValue.split(";") : null;
            }

            public int getQuestionType() {
                return getInt("qType");
            }

            public String getQuestion() {
                return getString("question");
            }

            public boolean isGameQuestion() {
                return getBoolean("gameQuestion");
            }

            public boolean isRequired() {
                return getBoolean("required");
            }

            public boolean isSkipped() {
                return mSkipped;
            }

            public void setSkipped(boolean skipped) {
                mSkipped = skipped;
            }

            public void setAnswer(String answer) {
                mAnswer = answer;
            }

            public String getAnswer() {
                return mAnswer;
            }

            public void clearDefaultValues() {
                // Both the stored default and the answer are emptied, so the country question
                // moved to the missing list starts blank.
                setString("defaultValue", "");
                mAnswer = "";
            }

            // Parcelable
            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                // The order of JSON string then answer must match the reads in the Parcel
                // constructor below.
                dest.writeString(getJSON().toString());
                dest.writeString(mAnswer);
            }

            @SuppressWarnings("ConstantConditions")
            protected RegisterationItem(Parcel in) throws JSONException {
                this(new JSONObject(in.readString()));
                mAnswer = in.readString();
            }
        }

        // Parcelable
        @SuppressWarnings("ConstantConditions")
        protected UserInitResponse(Parcel in) throws JSONException {
            // this(null, ...) builds both lists from the JSON without the SIM check; the two lines
            // below then replace them with the parcelled lists, which carry the answers and any
            // moved country question.
            this(null, new JSONObject(in.readString()));
            mRegisterationItems = in.createTypedArrayList(RegisterationItem.CREATOR);
            mCollectedItems = in.createTypedArrayList(RegisterationItem.CREATOR);
        }
	}

}
