package jp.zallalix.WaZapp.Utils;

import java.util.ArrayList;
import java.util.HashSet;

import jp.zallalix.WaZapp.Adapter.InviteTwitterParam;

import twitter4j.IDs;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;

/**
 * Calls to Twitter for the linked account. Every method blocks on the network, so it must run off
 * the UI thread. Endpoints are twitter4j's own settings (twitter4j.properties or twitter4j.*
 * system properties).
 */
public class TwitterUtils {

	/** The app's Twitter consumer key and secret (not known here: set the app's own). */
	static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

	/** users/lookup takes at most 100 ids per request. */
	private static final int LOOKUP_MAX = 100;

	/**
	 * A client with the app's consumer key; with the user's access token unless token is null.
	 */
	private static Twitter getTwitter(String token, String secret) {
		Twitter twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
		if (token != null) {
			twitter.setOAuthAccessToken(new AccessToken(token, secret));
		}
		return twitter;
	}

	/**
	 * Signs in with a screen name and password (xAuth). Returns the access token (with the user
	 * id and screen name), or null when the sign-in failed.
	 */
	public static AccessToken getAccessToken(String screenName, String password) {
		try {
			return getTwitter(null, null).getOAuthAccessToken(screenName, password);
		} catch (TwitterException e) {
			return null;
		} catch (IllegalStateException e) {
			return null;
		}
	}

	/**
	 * The accounts that both follow screenName and are followed by it, with their numeric ids and
	 * screen names, in the order of the friends list. Null when a request failed.
	 */
	public static ArrayList<InviteTwitterParam> getMutualFollow(String screenName, String token, String secret) {
		try {
			Twitter twitter = getTwitter(token, secret);

			HashSet<Long> followers = new HashSet<Long>();
			long cursor = -1;
			do {
				IDs ids = twitter.getFollowersIDs(screenName, cursor);
				for (long id : ids.getIDs()) {
					followers.add(id);
				}
				cursor = ids.getNextCursor();
			} while (cursor != 0);

			ArrayList<Long> mutual = new ArrayList<Long>();
			cursor = -1;
			do {
				IDs ids = twitter.getFriendsIDs(screenName, cursor);
				for (long id : ids.getIDs()) {
					if (followers.contains(id)) {
						mutual.add(id);
					}
				}
				cursor = ids.getNextCursor();
			} while (cursor != 0);

			ArrayList<InviteTwitterParam> list = new ArrayList<InviteTwitterParam>();
			for (int start = 0; start < mutual.size(); start += LOOKUP_MAX) {
				int end = Math.min(mutual.size(), start + LOOKUP_MAX);
				long[] chunk = new long[end - start];
				for (int i = start; i < end; i++) {
					chunk[i - start] = mutual.get(i);
				}
				ResponseList<User> users = twitter.lookupUsers(chunk);
				for (User user : users) {
					InviteTwitterParam param = new InviteTwitterParam();
					param.setTwitterId(String.valueOf(user.getId()));
					param.setScreenName(user.getScreenName());
					list.add(param);
				}
			}
			return list;
		} catch (TwitterException e) {
			return null;
		} catch (IllegalStateException e) {
			return null;
		}
	}

	/**
	 * The numeric id of the account the token belongs to, or -1 when it cannot be had.
	 */
	public static long getTwitterId(String token, String secret) {
		try {
			return getTwitter(token, secret).getId();
		} catch (TwitterException e) {
			return -1;
		} catch (IllegalStateException e) {
			return -1;
		}
	}

	/**
	 * Sends text as a direct message to recipientId. Returns 0 when sent; otherwise Twitter's
	 * error code, else the HTTP status, else 1 (no answer).
	 */
	public static int sendDM(String text, long recipientId, String token, String secret) {
		try {
			getTwitter(token, secret).sendDirectMessage(recipientId, text);
			return 0;
		} catch (TwitterException e) {
			if (e.getErrorCode() > 0) {
				return e.getErrorCode();
			} else if (e.getStatusCode() > 0) {
				return e.getStatusCode();
			}
			return 1;
		} catch (IllegalStateException e) {
			return 1;
		}
	}
}
