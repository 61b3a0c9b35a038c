/*
 * Builds, once during class initialisation, a fixed catalogue of shared request descriptors. Each
 * descriptor pairs a scheme, an HTTP method, a path template with brace placeholders, the Gson
 * type of its JsonResult reply and an authentication mode. Every constant except TWT_ACCESS_TOKEN
 * goes through newBasicURLRequest, which turns an anonymous TypeToken into a reflective Type so
 * the reply's generic structure survives erasure. Static fields initialise top to bottom, so
 * anything a constant reads, chiefly booleanToken, must be declared above it. The class keeps no
 * per-call state; its only shared state is these static fields.
 */
package com.brareno.core.internal.request;

import com.google.gson.reflect.TypeToken;
import com.brareno.core.internal.model.App;
import com.brareno.core.internal.model.AppInfo;
import com.brareno.core.internal.model.Banner;
import com.brareno.core.internal.model.CoverViewWrapper;
import com.brareno.core.internal.model.FriendCompare;
import com.brareno.core.internal.model.FriendInfo;
import com.brareno.core.internal.model.FriendRequestResult;
import com.brareno.core.internal.model.LoginResult;
import com.brareno.core.internal.model.MemberAttirbuteDupCheckResult;
import com.brareno.core.internal.model.MemberInfo;
import com.brareno.core.internal.model.Mission;
import com.brareno.core.internal.model.Messages;
import com.brareno.core.internal.model.PaymentRequestInfo;
import com.brareno.core.internal.model.PgCode;
import com.brareno.core.internal.model.ProductModel;
import com.brareno.core.internal.model.SnsRegInfo;
import com.brareno.core.internal.model.SnsServiceToken;
import com.brareno.core.internal.model.YeePayResult;
import com.brareno.core.internal.request.dto.ApiAuthType;
import com.brareno.core.internal.request.dto.JsonResult;
import com.brareno.core.model.Achievement;
import com.brareno.core.model.AppBanner;
import com.brareno.core.model.BasicMember;
import com.brareno.core.model.District;
import com.brareno.core.model.Friend;
import com.brareno.core.model.LeaderboardMenu;
import com.brareno.core.model.MemberAppInfo;
import com.brareno.core.model.Notice;
import com.brareno.core.model.PagingList;
import com.brareno.core.model.Payment;
import com.brareno.core.model.Quest;
import com.brareno.core.model.QuestGroup;
import com.brareno.core.model.Ranker;
import com.brareno.core.model.ScorePostResult;
import com.brareno.core.model.Scores;
import com.brareno.core.model.Storage;
import com.brareno.core.model.purchase.AppProduct;
import com.brareno.core.model.purchase.GoogleExtraProduct;
import com.brareno.core.model.purchase.GoogleIAPRequest;
import com.brareno.core.model.purchase.GoogleIAPResult;
import com.brareno.core.model.purchase.PurchaseResultLog;
import com.brareno.core.model.purchase.VaAccount;
import com.brareno.core.model.purchase.VaChargeHistory;
import com.brareno.core.model.purchase.VaProduct;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.brareno.core.internal.request.HttpMethod.GET;
import static com.brareno.core.internal.request.HttpMethod.POST;
import static com.brareno.core.internal.request.RequestScheme.HTTP;
import static com.brareno.core.internal.request.RequestScheme.HTTPS;
import static com.brareno.core.internal.request.dto.ApiAuthType.APP_AUTH;
import static com.brareno.core.internal.request.dto.ApiAuthType.NO_AUTH;
import static com.brareno.core.internal.request.dto.ApiAuthType.TOKEN_AUTH;

/**
 * All members are static, so the class serves purely as a namespace of request constants plus the
 * one factory helper they share.
 */
public class RequestFactory {

	/**
	 * Shared by every Boolean-result request that passes it. The empty anonymous body makes a
	 * subclass, which lets TypeToken read JsonResult<Boolean> from its generic superclass. It must
	 * stay above its first user, because static initialisers run in textual order and a still-null
	 * token would make typeToken.getType() throw during class initialisation. It is neither final
	 * nor private, but each constant reads the Type only once, when it is built, so reassigning
	 * the field later leaves those constants unchanged.
	 */
	static TypeToken<JsonResult<Boolean>> booleanToken = new TypeToken<JsonResult<Boolean>>() {
	};

	//
	// Auth request
	//

	public static final BasicJsonUrlRequest<LoginResult> AUTO_LOGIN =
		newBasicURLRequest(RequestScheme.HTTPS, HttpMethod.POST, "/accounts/auto_login", new TypeToken<JsonResult<LoginResult>>() {
		}, APP_AUTH);
	/**
	 * Shares scheme, method, result type and APP_AUTH with AUTO_LOGIN; only the path differs.
	 * Every account-entry request in this group uses APP_AUTH instead of TOKEN_AUTH.
	 */
	public static final BasicJsonUrlRequest<LoginResult> LOGIN =
		newBasicURLRequest(RequestScheme.HTTPS, HttpMethod.POST, "/accounts/login", new TypeToken<JsonResult<LoginResult>>() {
		}, APP_AUTH);

	/**
	 * Merge replies are parsed with the same LoginResult shape as LOGIN, not as a Boolean like
	 * most other POSTs here.
	 */
	public static final BasicJsonUrlRequest<LoginResult> ACCT_MERGE =
		newBasicURLRequest(RequestScheme.HTTPS, HttpMethod.POST, "/accounts/merge", new TypeToken<JsonResult<LoginResult>>() {
		}, APP_AUTH);
	/**
	 * The extern_ variants follow the same pattern as login and merge, with a different /accounts
	 * path segment.
	 */
	public static final BasicJsonUrlRequest<LoginResult> EXTERN_LOGIN =
		newBasicURLRequest(RequestScheme.HTTPS, HttpMethod.POST, "/accounts/extern_login", new TypeToken<JsonResult<LoginResult>>() {
		}, APP_AUTH);

	/**
	 * Also parsed as a LoginResult and sent with APP_AUTH, exactly like ACCT_MERGE.
	 */
	public static final BasicJsonUrlRequest<LoginResult> EXTERN_MERGE =
		newBasicURLRequest(RequestScheme.HTTPS, HttpMethod.POST, "/accounts/extern_merge", new TypeToken<JsonResult<LoginResult>>() {
		}, APP_AUTH);
	/**
	 * Registration returns a LoginResult too, so all five account-entry requests above yield the
	 * same result type.
	 */
	public static final BasicJsonUrlRequest<LoginResult> REGISTER =
		newBasicURLRequest(RequestScheme.HTTPS, HttpMethod.POST, "/accounts/register", new TypeToken<JsonResult<LoginResult>>() {
		}, APP_AUTH);

	/**
	 * This is the only /accounts request in this group that uses TOKEN_AUTH; the others above use
	 * APP_AUTH.
	 */
	public static final BasicJsonUrlRequest<LoginResult> ADULT_AUTH =
		newBasicURLRequest(RequestScheme.HTTPS, HttpMethod.POST, "/accounts/adult_auth", new TypeToken<JsonResult<LoginResult>>() {
		}, TOKEN_AUTH);


	//
	// App request
	//


	public static final BasicJsonUrlRequest<PagingList<Friend>> MEMBER_APP_FRNDS =
			newBasicURLRequest(HTTPS, GET, "/apps/{app_id}/friends", new TypeToken<JsonResult<PagingList<Friend>>>() {
			}, TOKEN_AUTH);

	/**
	 * "/apps/{app_id}" is the prefix of many later app paths. The brace placeholder stays as
	 * literal text in the string handed to the request, because newBasicURLRequest performs no
	 * substitution.
	 */
	public static final BasicJsonUrlRequest<App> APP_INFO =
			newBasicURLRequest(HTTPS, GET, "/apps/{app_id}", new TypeToken<JsonResult<App>>() {
			}, TOKEN_AUTH);
	/**
	 * The list form returns a PagingList of notices, while GET_NOTICE below adds {notice_id} and
	 * returns a single Notice.
	 */
	public static final BasicJsonUrlRequest<PagingList<Notice>> APP_NOTICES =
			newBasicURLRequest(HTTPS, GET, "/apps/{app_id}/notices", new TypeToken<JsonResult<PagingList<Notice>>>() {
			}, TOKEN_AUTH);
	/**
	 * Two placeholders must be supplied: {app_id} and {notice_id}.
	 */
	public static final BasicJsonUrlRequest<Notice> GET_NOTICE =
			newBasicURLRequest(HTTPS, GET, "/apps/{app_id}/notices/{notice_id}", new TypeToken<JsonResult<Notice>>() {
			}, TOKEN_AUTH);

	//
	// Member request
	//

	public static final BasicJsonUrlRequest<MemberInfo> MEMBER_INFO =
			newBasicURLRequest(HTTPS, GET, "/members/{member_id}", new TypeToken<JsonResult<MemberInfo>>() {
			}, TOKEN_AUTH);

	/**
	 * Same PagingList<App> result type as APPS and FRND_APPS; only the path and auth mode differ.
	 */
	public static final BasicJsonUrlRequest<PagingList<App>> MEMBER_APPS =
			newBasicURLRequest(HTTPS, GET, "/members/{member_id}/apps", new TypeToken<JsonResult<PagingList<App>>>() {
			}, TOKEN_AUTH);
	/**
	 * Reuses booleanToken, so the reply is parsed as JsonResult<Boolean>.
	 */
	public static final BasicJsonUrlRequest<Boolean> MEMBER_CHECK_PASSWD =
			newBasicURLRequest(HTTPS, POST, "/accounts/passwd/check", booleanToken, TOKEN_AUTH);

	/**
	 * Uses plain HTTP with APP_AUTH and carries both {app_id} and {menu_id}.
	 */
	public static final BasicJsonUrlRequest<List<LeaderboardMenu>> APP_LB_LIST =
			newBasicURLRequest(HTTP, GET, "/apps/{app_id}/lbmenus/{menu_id}", new TypeToken<JsonResult<List<LeaderboardMenu>>>() {
			}, APP_AUTH);

	/**
	 * Pairs with APP_ACHV_LIST_NON_LOGIN on the same path. This one uses HTTPS and TOKEN_AUTH; the
	 * other uses HTTP and APP_AUTH. Which one runs depends only on which field the caller picks.
	 */
	public static final BasicJsonUrlRequest<List<Achievement>> APP_ACHV_LIST_LOGIN =
			newBasicURLRequest(HTTPS, GET, "/apps/{app_id}/achievements", new TypeToken<JsonResult<List<Achievement>>>() {
			}, TOKEN_AUTH);

	/**
	 * Same path and result type as the login form; only the scheme and auth mode change.
	 */
	public static final BasicJsonUrlRequest<List<Achievement>> APP_ACHV_LIST_NON_LOGIN =
			newBasicURLRequest(HTTP, GET, "/apps/{app_id}/achievements", new TypeToken<JsonResult<List<Achievement>>>() {
			}, APP_AUTH);

	/**
	 * Four placeholders ({app_id}, {board_srl}, {event_srl}, {period_srl}) must all be supplied.
	 * The login and non-login forms differ only in scheme and auth mode.
	 */
	public static final BasicJsonUrlRequest<Scores> APP_LB_GLOBAL_LOGIN =
			newBasicURLRequest(HTTPS, GET, "/apps/{app_id}/leaderboards/{board_srl}/{event_srl}/{period_srl}/global", new TypeToken<JsonResult<Scores>>() {
			}, TOKEN_AUTH);

	/**
	 * HTTP plus APP_AUTH counterpart of APP_LB_GLOBAL_LOGIN.
	 */
	public static final BasicJsonUrlRequest<Scores> APP_LB_GLOBAL_NON_LOGIN =
			newBasicURLRequest(HTTP, GET, "/apps/{app_id}/leaderboards/{board_srl}/{event_srl}/{period_srl}/global", new TypeToken<JsonResult<Scores>>() {
			}, APP_AUTH);

	/**
	 * The friends leaderboard has only a TOKEN_AUTH form; there is no non-login twin.
	 */
	public static final BasicJsonUrlRequest<Scores> APP_LB_FRIEND =
			newBasicURLRequest(HTTPS, GET, "/apps/{app_id}/leaderboards/{board_srl}/{event_srl}/{period_srl}/friends", new TypeToken<JsonResult<Scores>>() {
			}, TOKEN_AUTH);

	/**
	 * The "_me" endpoints return List<Ranker> instead of Scores, even though they share the same
	 * placeholder prefix.
	 */
	public static final BasicJsonUrlRequest<List<Ranker>> APP_LB_FORME_GLOBAL_LOGIN =
			newBasicURLRequest(HTTPS, GET, "/apps/{app_id}/leaderboards/{board_srl}/{event_srl}/{period_srl}/global_me", new TypeToken<JsonResult<List<Ranker>>>() {
			}, TOKEN_AUTH);

	/**
	 * Friends counterpart of APP_LB_FORME_GLOBAL_LOGIN, with the same List<Ranker> result.
	 */
	public static final BasicJsonUrlRequest<List<Ranker>> APP_LB_FORME_FRIEND =
			newBasicURLRequest(HTTPS, GET, "/apps/{app_id}/leaderboards/{board_srl}/{event_srl}/{period_srl}/friends_me", new TypeToken<JsonResult<List<Ranker>>>() {
			}, TOKEN_AUTH);

	/**
	 * Same PagingList<Friend> type as MEMBER_APP_FRNDS, but the path carries no app scope.
	 */
	public static final BasicJsonUrlRequest<PagingList<Friend>> FRNDS =
			newBasicURLRequest(HTTPS, GET, "/friends", new TypeToken<JsonResult<PagingList<Friend>>>() {
			}, TOKEN_AUTH);

	/**
	 * These three SNS requests share the {sns_cd} placeholder, POST and booleanToken, and differ
	 * only in their last path segment.
	 */
	public static final BasicJsonUrlRequest<Boolean> REGISTER_SNS_TOKEN =
			newBasicURLRequest(HTTPS, POST, "/externs/{sns_cd}/register", booleanToken, TOKEN_AUTH);

	/**
	 * Publishing returns only a Boolean; no posted-item data is parsed.
	 */
	public static final BasicJsonUrlRequest<Boolean> PUBLISH_ON_SNS =
			newBasicURLRequest(HTTPS, POST, "/externs/{sns_cd}/publish", booleanToken, TOKEN_AUTH);

	/**
	 * Counterpart of REGISTER_SNS_TOKEN on the same {sns_cd}.
	 */
	public static final BasicJsonUrlRequest<Boolean> UNREGISTER_SNS_TOKEN =
			newBasicURLRequest(HTTPS, POST, "/externs/{sns_cd}/unregister", booleanToken, TOKEN_AUTH);

	/**
	 * Boolean-result update under /accounts, sent with TOKEN_AUTH.
	 */
	public static final BasicJsonUrlRequest<Boolean> UPDATE_FEELING =
			newBasicURLRequest(HTTPS, POST, "/accounts/feeling/update", booleanToken, TOKEN_AUTH);

	/**
	 * Duplicate checks use HTTP with NO_AUTH and parse into MemberAttirbuteDupCheckResult, whose
	 * spelling must match the imported type exactly.
	 */
	public static final BasicJsonUrlRequest<MemberAttirbuteDupCheckResult> ACCT_NICK_CHECK_DUP =
			newBasicURLRequest(HTTP, GET, "/accounts/nickname/check", new TypeToken<JsonResult<MemberAttirbuteDupCheckResult>>() {
			}, NO_AUTH);
	/**
	 * Same shape as the nickname check; only the path differs.
	 */
	public static final BasicJsonUrlRequest<MemberAttirbuteDupCheckResult> ACCT_EMAIL_CHECK_DUP =
			newBasicURLRequest(HTTP, GET, "/accounts/email/check", new TypeToken<JsonResult<MemberAttirbuteDupCheckResult>>() {
			}, NO_AUTH);

	/**
	 * The "2" in this path is fixed text, not a placeholder, unlike the sibling update paths. A
	 * fresh TypeToken is used instead of booleanToken, but the resulting Type is the same
	 * JsonResult<Boolean>.
	 */
	public static final BasicJsonUrlRequest<Boolean> ACCT_NICK_UPDATE =
			newBasicURLRequest(HTTPS, POST, "/accounts/2/nickname/update", new TypeToken<JsonResult<Boolean>>() {
			}, TOKEN_AUTH);
	/**
	 * Email update follows the same pattern as the nickname update.
	 */
	public static final BasicJsonUrlRequest<Boolean> ACCT_EMAIL_UPDATE =
			newBasicURLRequest(HTTPS, POST, "/accounts/email/update", new TypeToken<JsonResult<Boolean>>() {
			}, TOKEN_AUTH);
	/**
	 * Password update is sent with TOKEN_AUTH.
	 */
	public static final BasicJsonUrlRequest<Boolean> ACCT_PASSWD_UPDATE =
			newBasicURLRequest(HTTPS, POST, "/accounts/passwd/update", new TypeToken<JsonResult<Boolean>>() {
			}, TOKEN_AUTH);

	/**
	 * Reset posts to /accounts/passwd/find with APP_AUTH, unlike the other passwd requests, which
	 * use TOKEN_AUTH.
	 */
	public static final BasicJsonUrlRequest<Boolean> ACCT_PASSWD_RESET =
			newBasicURLRequest(HTTPS, POST, "/accounts/passwd/find", new TypeToken<JsonResult<Boolean>>() {
			}, APP_AUTH);

	/**
	 * Top-level area list with no placeholders; MISC_LIST_DISTRICT below uses the same result type
	 * one level down.
	 */
	public static final BasicJsonUrlRequest<List<District>> MISC_LIST_COUNTY =
			newBasicURLRequest(HTTP, GET, "/miscs/areas", new TypeToken<JsonResult<List<District>>>() {
			}, NO_AUTH);

	/**
	 * {district_srl} selects which parent area's children are listed.
	 */
	public static final BasicJsonUrlRequest<List<District>> MISC_LIST_DISTRICT =
			newBasicURLRequest(HTTP, GET, "/miscs/areas/{district_srl}", new TypeToken<JsonResult<List<District>>>() {
			}, NO_AUTH);

	/**
	 * The reply is a Map keyed by String, with one SnsRegInfo per key.
	 */
	public static final BasicJsonUrlRequest<Map<String, SnsRegInfo>> EXTERN_SNS_INFO =
			newBasicURLRequest(HTTPS, GET, "/externs", new TypeToken<JsonResult<Map<String, SnsRegInfo>>>() {
			}, TOKEN_AUTH);

	/**
	 * Needs both {app_id} and {member_id}.
	 */
	public static final BasicJsonUrlRequest<FriendCompare> APP_COMPARE_FRND =
			newBasicURLRequest(HTTPS, GET, "/apps/{app_id}/friends/{member_id}", new TypeToken<JsonResult<FriendCompare>>() {
			}, TOKEN_AUTH);

	/**
	 * Single-friend detail keyed by {frnd_id}.
	 */
	public static final BasicJsonUrlRequest<FriendInfo> FRND_INFO =
			newBasicURLRequest(HTTPS, GET, "/friends/{frnd_id}", new TypeToken<JsonResult<FriendInfo>>() {
			}, TOKEN_AUTH);
	/**
	 * Lists the friends of the friend named by {frnd_id}, as a PagingList.
	 */
	public static final BasicJsonUrlRequest<PagingList<Friend>> FRND_FRNDS =
			newBasicURLRequest(HTTPS, GET, "/friends/{frnd_id}/frnd_list", new TypeToken<JsonResult<PagingList<Friend>>>() {
			}, TOKEN_AUTH);

	/**
	 * Shares its path prefix with FRND_REQUEST_DETAIL, but this form returns only a Boolean.
	 */
	public static final BasicJsonUrlRequest<Boolean> FRND_SEND_REQUEST =
			newBasicURLRequest(HTTPS, POST, "/frnd_reqs/send/{member_id}", booleanToken, TOKEN_AUTH);
	/**
	 * Appends /detail to the send path and parses a FriendRequestResult instead of a Boolean.
	 */
	public static final BasicJsonUrlRequest<FriendRequestResult> FRND_REQUEST_DETAIL =
			newBasicURLRequest(HTTPS, POST, "/frnd_reqs/send/{member_id}/detail", new TypeToken<JsonResult<FriendRequestResult>>() {
			}, TOKEN_AUTH);
	/**
	 * Deletion goes under /friends/{frnd_id}, while request handling below goes under /frnd_reqs.
	 */
	public static final BasicJsonUrlRequest<Boolean> FRND_DELETE =
			newBasicURLRequest(HTTPS, POST, "/friends/{frnd_id}/delete", booleanToken, TOKEN_AUTH);
	/**
	 * Received requests live under /frnd_reqs/recv, and sent ones under /frnd_reqs/send.
	 */
	public static final BasicJsonUrlRequest<Boolean> FRND_REQUEST_DENY =
			newBasicURLRequest(HTTPS, POST, "/frnd_reqs/recv/{member_id}/deny", booleanToken, TOKEN_AUTH);
	/**
	 * Counterpart of FRND_REQUEST_DENY on the same path prefix.
	 */
	public static final BasicJsonUrlRequest<Boolean> FRND_REQUEST_ACCEPT =
			newBasicURLRequest(HTTPS, POST, "/frnd_reqs/recv/{member_id}/accept", booleanToken, TOKEN_AUTH);

	/**
	 * Despite the /msgs path, the reply is a PagingList of Friend, not of messages.
	 */
	public static final BasicJsonUrlRequest<PagingList<Friend>> MSG_FRNDS =
			newBasicURLRequest(HTTPS, GET, "/msgs", new TypeToken<JsonResult<PagingList<Friend>>>() {
			}, TOKEN_AUTH);

	/**
	 * Messages exchanged with one {friend_id}, parsed into a Messages object.
	 */
	public static final BasicJsonUrlRequest<Messages> MSG_LIST =
			newBasicURLRequest(HTTPS, GET, "/msgs/{friend_id}", new TypeToken<JsonResult<Messages>>() {
			}, TOKEN_AUTH);
	/**
	 * Sending returns only a Boolean.
	 */
	public static final BasicJsonUrlRequest<Boolean> MSG_SEND =
			newBasicURLRequest(HTTPS, POST, "/msgs/{friend_id}/send", booleanToken, TOKEN_AUTH);

	/**
	 * Member search returns a PagingList<MemberInfo>.
	 */
	public static final BasicJsonUrlRequest<PagingList<MemberInfo>> FIND_MEMBER_PP =
			newBasicURLRequest(HTTPS, GET, "/members", new TypeToken<JsonResult<PagingList<MemberInfo>>>() {
			}, TOKEN_AUTH);

	/**
	 * Parses MemberInfo elements; EXTERN_RECOMM_PP_FRIENDS uses the same GET path but a different
	 * element type.
	 */
	public static final BasicJsonUrlRequest<PagingList<MemberInfo>> EXTERN_PP_USERS =
			newBasicURLRequest(HTTPS, GET, "/externs/{sns_cd}/pp_friends", new TypeToken<JsonResult<PagingList<MemberInfo>>>() {
			}, TOKEN_AUTH);

	/**
	 * The non-pp form drops the "pp_" prefix and returns SnsRegInfo elements.
	 */
	public static final BasicJsonUrlRequest<PagingList<SnsRegInfo>> EXTERN_NON_PP_USERS =
			newBasicURLRequest(HTTPS, GET, "/externs/{sns_cd}/friends", new TypeToken<JsonResult<PagingList<SnsRegInfo>>>() {
			}, TOKEN_AUTH);

	/**
	 * Needs both {sns_cd} and {sns_user_srl}.
	 */
	public static final BasicJsonUrlRequest<Boolean> EXTERN_INVITE_SNS_FRND =
			newBasicURLRequest(HTTPS, POST, "/externs/{sns_cd}/friends/{sns_user_srl}/invite", booleanToken, TOKEN_AUTH);

	/**
	 * The count is parsed as an Integer, so the token is JsonResult<Integer>.
	 */
	public static final BasicJsonUrlRequest<Integer> MSG_COUNT =
			newBasicURLRequest(HTTPS, GET, "/msgs/{friend_id}/cnt", new TypeToken<JsonResult<Integer>>() {}, TOKEN_AUTH);

	/**
	 * Shares the GET path with EXTERN_PP_USERS but parses elements as BasicMember rather than
	 * MemberInfo, so the chosen field decides the decoded shape.
	 */
	public static final BasicJsonUrlRequest<PagingList<BasicMember>> EXTERN_RECOMM_PP_FRIENDS =
			newBasicURLRequest(HTTPS, GET, "/externs/{sns_cd}/pp_friends", new TypeToken<JsonResult<PagingList<BasicMember>>>() {
			}, TOKEN_AUTH);

	/**
	 * {status} is a path segment, so the same endpoint pattern covers every status value. The
	 * reply is the updated Achievement.
	 */
	public static final BasicJsonUrlRequest<Achievement> APP_ACHV_POST =
			newBasicURLRequest(HTTPS, POST, "/apps/{app_id}/achievements/{achv_id}/{status}", new TypeToken<JsonResult<Achievement>>() {
			}, TOKEN_AUTH);

	//
	// Misc request
	//

	static <T> BasicJsonUrlRequest<T> newBasicURLRequest(RequestScheme scheme, HttpMethod method, String path, TypeToken<JsonResult<T>> typeToken,
														 ApiAuthType authType) {
		// getType() converts the token into the full JsonResult<T> Type. The signature binds the
		// token's inner type to T, so a mismatched token, such as booleanToken for a list result,
		// fails at compile time. For example, for APP_ACHV_POST, T is Achievement and the Type
		// passed is JsonResult<Achievement>. A null token would throw here, during class
		// initialisation.
		return new BasicJsonUrlRequest<T>(scheme, method, path, typeToken.getType(), authType);
	}

	/**
	 * This field and several below lack final, so they can be reassigned at run time, and readers
	 * see whatever value is current. It uses plain HTTP with NO_AUTH.
	 */
	public static BasicJsonUrlRequest<PagingList<App>> APPS =
			newBasicURLRequest(HTTP, GET, "/apps", new TypeToken<JsonResult<PagingList<App>>>() {
			}, NO_AUTH);
	/**
	 * {selector} is a path segment alongside {frnd_id}.
	 */
	public static BasicJsonUrlRequest<PagingList<App>> FRND_APPS =
			newBasicURLRequest(HTTPS, GET, "/friends/{frnd_id}/apps/{selector}", new TypeToken<JsonResult<PagingList<App>>>() {
			}, TOKEN_AUTH);
	/**
	 * Needs {app_id} and {member_id}, in that order, in the path.
	 */
	public static BasicJsonUrlRequest<MemberAppInfo> MEMBER_APP_INFO =
			newBasicURLRequest(HTTPS, GET, "/apps/{app_id}/members/{member_id}", new TypeToken<JsonResult<MemberAppInfo>>() {
			}, TOKEN_AUTH);
	/**
	 * Reuses booleanToken, so the reply is parsed as JsonResult<Boolean>.
	 */
	public static BasicJsonUrlRequest<Boolean> LOGOUT =
			newBasicURLRequest(HTTPS, POST, "/accounts/logout", booleanToken, TOKEN_AUTH);
	/**
	 * Score posting carries only {board_srl}, not the event and period segments of the leaderboard
	 * GETs, and returns a ScorePostResult.
	 */
	public static BasicJsonUrlRequest<ScorePostResult> APP_SCORE_POST =
			newBasicURLRequest(HTTPS, POST, "/apps/{app_id}/leaderboards/{board_srl}",
					new TypeToken<JsonResult<ScorePostResult>>() {
					}, TOKEN_AUTH);

	/**
	 * The only constant not built by newBasicURLRequest; its scheme, path and type come from
	 * TwitterConnRequest, which must be a BasicJsonUrlRequest<SnsServiceToken> subclass.
	 */
	public static BasicJsonUrlRequest<SnsServiceToken> TWT_ACCESS_TOKEN = new TwitterConnRequest();

	public static BasicJsonUrlRequest<List<Banner>> MISC_BANNERS =
			newBasicURLRequest(HTTP, GET, "/miscs/banners/@type/{banner_type}", new TypeToken<JsonResult<List<Banner>>>() {
			}, NO_AUTH);

	/**
	 * Although this is a POST, it returns a List<MemberInfo>.
	 */
	public static final BasicJsonUrlRequest<List<MemberInfo>> MEMBER_BY_ID =
			newBasicURLRequest(HTTPS, POST, "/members/by_id", new TypeToken<JsonResult<List<MemberInfo>>>() {
			}, TOKEN_AUTH);


	//
	// Purchase
	//
	public static final BasicJsonUrlRequest<List<AppProduct>> LIST_PRODUCT =
			newBasicURLRequest(HTTPS, GET, "/product/{app_id}/code/{code_str}/app", new TypeToken<JsonResult<List<AppProduct>>>() {
			}, ApiAuthType.APP_AUTH);

	/**
	 * Segment order differs from LIST_PRODUCT: here "/app/" precedes {app_id}, so each path string
	 * must be kept exactly as written.
	 */
	public static final BasicJsonUrlRequest<List<AppProduct>> LIST_PRODUCTS_BY_CATEGORY =
			newBasicURLRequest(HTTPS, GET, "/product/app/{app_id}/category/{product_category}", new TypeToken<JsonResult<List<AppProduct>>>() {
			}, ApiAuthType.APP_AUTH);

	/**
	 * Virtual-currency counterpart of LIST_PRODUCT, using "vcash" in place of the trailing "app".
	 */
	public static final BasicJsonUrlRequest<List<VaProduct>> LIST_GAMECURRENCY_PRODUCTS =
			newBasicURLRequest(HTTPS, GET, "/product/{app_id}/code/{code_str}/vcash", new TypeToken<JsonResult<List<VaProduct>>>() {
			}, ApiAuthType.APP_AUTH);

	/**
	 * Uses the by-category layout of LIST_PRODUCTS_BY_CATEGORY with a "vcash" segment.
	 */
	public static final BasicJsonUrlRequest<List<VaProduct>> LIST_GAMECURRENCY_PRODUCTS_BY_CATEGORY =
			newBasicURLRequest(HTTPS, GET, "/product/vcash/{app_id}/category/{product_category}", new TypeToken<JsonResult<List<VaProduct>>>() {
			}, ApiAuthType.APP_AUTH);

	/**
	 * Not final, unlike its neighbours; it returns a single AppProduct for {product_id}.
	 */
	public static BasicJsonUrlRequest<AppProduct> GET_PRODUCT =
			newBasicURLRequest(HTTPS, GET, "/product/app/{app_id}/{product_id}", new TypeToken<JsonResult<AppProduct>>() {
			}, ApiAuthType.APP_AUTH);

	/**
	 * Single VaProduct lookup that mirrors GET_PRODUCT under /product/vcash.
	 */
	public static final BasicJsonUrlRequest<VaProduct> VA_PRODUCT_GET =
			newBasicURLRequest(HTTPS, GET, "/product/vcash/{app_id}/{product_id}", new TypeToken<JsonResult<VaProduct>>() {
			}, ApiAuthType.APP_AUTH);

	/**
	 * POST that yields a PaymentRequestInfo.
	 */
	public static final BasicJsonUrlRequest<PaymentRequestInfo> INAPP_MEMBER_PAYINFO =
			newBasicURLRequest(HTTPS, POST, "/pay/payinfo", new TypeToken<JsonResult<PaymentRequestInfo>>() {
			}, TOKEN_AUTH);

	/**
	 * The reply groups PurchaseResultLog lists by String key; LIST_INVENTORY_ITEMS_BY_PAYTYPE
	 * returns one such list for a single {product_pay_type}.
	 */
	public final static BasicJsonUrlRequest<Map<String, List<PurchaseResultLog>>> LIST_INVENTORY_ITEMS =
			newBasicURLRequest(HTTPS, GET, "/inapp/{app_id}/purchases", new TypeToken<JsonResult<Map<String, List<PurchaseResultLog>>>>() {
			}, TOKEN_AUTH);

	/**
	 * Returns a flat List<PurchaseResultLog> for the pay type in the path.
	 */
	public final static BasicJsonUrlRequest<List<PurchaseResultLog>> LIST_INVENTORY_ITEMS_BY_PAYTYPE =
			newBasicURLRequest(HTTPS, GET, "/inapp/{app_id}/purchases/{product_pay_type}", new TypeToken<JsonResult<List<PurchaseResultLog>>>() {
			}, TOKEN_AUTH);

	/**
	 * Transaction history is parsed as a List<Payment>.
	 */
	public static final BasicJsonUrlRequest<List<Payment>> LIST_TRANSACTIONS =
			newBasicURLRequest(HTTPS, GET, "/inapp/{app_id}/transactions", new TypeToken<JsonResult<List<Payment>>>() {
			}, TOKEN_AUTH);

	/**
	 * Needs {app_id}, {product_id} and {buy_id}, and returns the single affected
	 * PurchaseResultLog.
	 */
	public static final BasicJsonUrlRequest<PurchaseResultLog> INAPP_PURCHASE_CONSUME =
			newBasicURLRequest(HTTPS, GET, "/inapp/{app_id}/transaction/{product_id}/{buy_id}/consume", new TypeToken<JsonResult<PurchaseResultLog>>() {
			}, TOKEN_AUTH);

	/**
	 * The placeholder is spelled {productId} here, not {product_id}; each entry's own spelling is
	 * kept verbatim.
	 */
	public static final BasicJsonUrlRequest<Boolean> PURCHASABLE_PRODUCT =
			newBasicURLRequest(HTTPS, GET, "/pay/{productId}/purchasable_nonconsumable", new TypeToken<JsonResult<Boolean>>() {
			}, TOKEN_AUTH);

	/**
	 * Posts to /pay with product type and id, returning a Boolean.
	 */
	public static final BasicJsonUrlRequest<Boolean> INAPP_PURCHASE_ID_PAY =
			newBasicURLRequest(HTTPS, POST, "/pay/{product_type}/{product_id}", new TypeToken<JsonResult<Boolean>>() {
			}, TOKEN_AUTH);

	/**
	 * Both fingerprint requests declare the concrete HashMap<String, String>, so the generic Type
	 * names HashMap rather than Map.
	 */
	public static final BasicJsonUrlRequest<HashMap<String, String>> INAPP_PURCHASE_GENERATE_FINGERPRINT =
			newBasicURLRequest(HTTPS, POST, "/pay/fp/{product_type}/{product_id}/{pay_type}", new TypeToken<JsonResult<HashMap<String, String>>>() {
			}, TOKEN_AUTH);

	/**
	 * Same result type as the preceding fingerprint request, but with no placeholders.
	 */
	public static final BasicJsonUrlRequest<HashMap<String, String>> INAPP_CHANGE_PAYINFO_GENERATE_FINGERPRINT =
			newBasicURLRequest(HTTPS, POST, "/pay/fp", new TypeToken<JsonResult<HashMap<String, String>>>() {
			}, TOKEN_AUTH);

	/**
	 * The "/checkout" form returns one PurchaseResultLog; the "/checkouts" form below returns a
	 * list.
	 */
	public static final BasicJsonUrlRequest<PurchaseResultLog> VA_PRODUCT_PURCHASE =
			newBasicURLRequest(HTTPS, GET,
					"/vaccount/{app_id}/account/{account_id}/products/{product_id}/checkout",
					new TypeToken<JsonResult<PurchaseResultLog>>() {
					}, TOKEN_AUTH);

	/**
	 * Same placeholders as VA_PRODUCT_PURCHASE, with a List result.
	 */
	public static final BasicJsonUrlRequest<List<PurchaseResultLog>> VA_PRODUCTS_PURCHASE =
			newBasicURLRequest(HTTPS, GET,
					"/vaccount/{app_id}/account/{account_id}/products/{product_id}/checkouts",
					new TypeToken<JsonResult<List<PurchaseResultLog>>>() {
					}, TOKEN_AUTH);

	/**
	 * This path has no "account" segment; {account_id} follows {app_id} directly.
	 */
	public static final BasicJsonUrlRequest<List<PurchaseResultLog>> VA_PRODUCTS_PURCHASE_MULTI_ID =
			newBasicURLRequest(HTTPS, GET,
					"/vaccount/{app_id}/{account_id}/transaction",
					new TypeToken<JsonResult<List<PurchaseResultLog>>>() {
					}, TOKEN_AUTH);

	/**
	 * Returns the resulting VaAccount.
	 */
	public static final BasicJsonUrlRequest<VaAccount> DEDUCT_ACCOUNT =
			newBasicURLRequest(HTTPS, POST,
					"/vaccount/{account_id}/use",
					new TypeToken<JsonResult<VaAccount>>() {}, TOKEN_AUTH);

	/**
	 * Lists every VaAccount for {app_id}.
	 */
	public static final BasicJsonUrlRequest<List<VaAccount>> LIST_ACCOUNTS =
			newBasicURLRequest(HTTPS, GET, "/vaccount/{app_id}/accounts", new TypeToken<JsonResult<List<VaAccount>>>() {
			}, TOKEN_AUTH);

	/**
	 * Registration also returns a List<VaAccount>, not a single account.
	 */
	public static final BasicJsonUrlRequest<List<VaAccount>> VA_ACCOUNT_REGISTER =
			newBasicURLRequest(HTTPS, GET, "/vaccount/{app_id}/register", new TypeToken<JsonResult<List<VaAccount>>>() {
			}, TOKEN_AUTH);

	/**
	 * {start} and {size} are path segments rather than query values, and the result is a
	 * PagingList.
	 */
	public static final BasicJsonUrlRequest<PagingList<VaChargeHistory>> LIST_GAMECURRENCY_PRODUCT_TRANSACTIONS =
			newBasicURLRequest(HTTPS, GET, "/vaccount/{app_id}/account/{account_id}/history/{start}/{size}", new TypeToken<JsonResult<PagingList<VaChargeHistory>>>() {
			}, TOKEN_AUTH);

	/**
	 * Boolean-result checkout keyed by product type and id.
	 */
	public static final BasicJsonUrlRequest<Boolean> MOP_CHECKOUT =
			newBasicURLRequest(HTTPS, POST, "/mop/{product_type}/{product_id}/checkout", new TypeToken<JsonResult<Boolean>>() {
			}, TOKEN_AUTH);

	/**
	 * Charge returns the updated VaAccount.
	 */
	public static final BasicJsonUrlRequest<VaAccount> VA_ACCOUNT_REWARD_CHARGE =
			newBasicURLRequest(HTTPS, POST, "/vaccount/{app_id}/account/{account_id}/charge", new TypeToken<JsonResult<VaAccount>>() {
			}, TOKEN_AUTH);

	/**
	 * The three /gamepayauth requests handle listing, validating and inquiring on Payment records.
	 */
	public static final BasicJsonUrlRequest<List<Payment>> LIST_INCOMPLETE_TRANSACTIONS =
			newBasicURLRequest(HTTPS, GET, "/gamepayauth", new TypeToken<JsonResult<List<Payment>>>() {
			}, TOKEN_AUTH);

	/**
	 * Validation posts and returns only a Boolean.
	 */
	public static final BasicJsonUrlRequest<Boolean> COMPLETE_TRANSACTION =
			newBasicURLRequest(HTTPS, POST, "/gamepayauth/validate", new TypeToken<JsonResult<Boolean>>() {
			}, TOKEN_AUTH);

	/**
	 * Inquiry returns a single Payment, with no placeholders in the path.
	 */
	public static final BasicJsonUrlRequest<Payment> GET_TRANSACTION =
			newBasicURLRequest(HTTPS, GET, "/gamepayauth/inquiry", new TypeToken<JsonResult<Payment>>() {
			}, TOKEN_AUTH);


	//
	// IAP
	//

	public static final BasicJsonUrlRequest<GoogleIAPRequest> GOOG_IAP_GENERATE_PAYLOAD =
			newBasicURLRequest(HTTPS, POST, "/market/sid/{storeId}/payload", new TypeToken<JsonResult<GoogleIAPRequest>>() {
			}, TOKEN_AUTH);

	/**
	 * The "2" is a fixed path segment; the reply is a List of results.
	 */
	public static final BasicJsonUrlRequest<List<GoogleIAPResult>> GOOG_IAP_VERIFY_PURCHASE =
			newBasicURLRequest(HTTPS, POST, "/market/2/verify", new TypeToken<JsonResult<List<GoogleIAPResult>>>() {
			}, TOKEN_AUTH);

	/**
	 * These payment-provider requests return a raw String wrapped in JsonResult<String>.
	 */
	public static final BasicJsonUrlRequest<String> TENPAY_GET_TOKEN =
			newBasicURLRequest(HTTPS, POST, "/tenpay/{product_type}/{product_id}/token", new TypeToken<JsonResult<String>>() {
			}, TOKEN_AUTH);

	/**
	 * Uses camelCase {productType} and {productId}, unlike {product_type} just above.
	 */
	public static final BasicJsonUrlRequest<String> ALIPAY_GET_ORDERINFO =
			newBasicURLRequest(HTTPS, POST, "/alipay/{productType}/{productId}/orderinfo", new TypeToken<JsonResult<String>>() {
			}, TOKEN_AUTH);

	/**
	 * Checkout also yields a String.
	 */
	public static final BasicJsonUrlRequest<String> YEEPAY_REQUEST_PAYMENT =
			newBasicURLRequest(HTTPS, POST, "/yeepay/{productType}/{productId}/checkout", new TypeToken<JsonResult<String>>() {
			}, TOKEN_AUTH);
	/**
	 * Verification is a GET keyed by {payId} and parsed into YeePayResult.
	 */
	public static final BasicJsonUrlRequest<YeePayResult> YEEPAY_VERIFY =
			newBasicURLRequest(HTTPS, GET, "/yeepay/{productType}/{payId}/verify", new TypeToken<JsonResult<YeePayResult>>() {
			}, TOKEN_AUTH);

	//
	// cloud
	//
	public static final BasicJsonUrlRequest<Boolean> VALUE_TO_STORAGE =
			newBasicURLRequest(HTTPS, POST, "/storage/save/{key}", new TypeToken<JsonResult<Boolean>>() {
			}, TOKEN_AUTH);

	/**
	 * Reads the value for {key}; MEMBER_VALUE_FROM_STORAGE adds {member_id} to read another
	 * member's value.
	 */
	public static final BasicJsonUrlRequest<Storage> VALUE_FROM_STORAGE =
			newBasicURLRequest(HTTPS, GET, "/storage/read/{key}", new TypeToken<JsonResult<Storage>>() {
			}, TOKEN_AUTH);
	/**
	 * Same result type as VALUE_FROM_STORAGE, with an extra segment.
	 */
	public static final BasicJsonUrlRequest<Storage> MEMBER_VALUE_FROM_STORAGE =
			newBasicURLRequest(HTTPS, GET, "/storage/read/{key}/{member_id}", new TypeToken<JsonResult<Storage>>() {
			}, TOKEN_AUTH);

	/**
	 * Returns the stored keys as plain strings.
	 */
	public static final BasicJsonUrlRequest<List<String>> KEYS_FROM_STORAGE =
			newBasicURLRequest(HTTPS, GET, "/storage/keylist", new TypeToken<JsonResult<List<String>>>() {
			}, TOKEN_AUTH);

	//
	// Banner
	public static final BasicJsonUrlRequest<List<AppBanner>> BANNER_INFO =
			newBasicURLRequest(HTTPS, GET, "/apps/{app_id}/banners", new TypeToken<JsonResult<List<AppBanner>>>() {
			}, ApiAuthType.APP_AUTH);


	//
	// C2DM
	public static final BasicJsonUrlRequest<Boolean> C2DM_REGISTER =
			newBasicURLRequest(HTTPS, POST, "/c2dm/{app_id}/register", new TypeToken<JsonResult<Boolean>>() {
			}, TOKEN_AUTH);
	/**
	 * Counterpart of C2DM_REGISTER on the same {app_id}.
	 */
	public static final BasicJsonUrlRequest<Boolean> C2DM_UNREGISTER =
			newBasicURLRequest(HTTPS, POST, "/c2dm/{app_id}/unregister", new TypeToken<JsonResult<Boolean>>() {
			}, TOKEN_AUTH);


	/**
	 * Missions are returned as a PagingList.
	 */
	public static final BasicJsonUrlRequest<PagingList<Mission>> LIST_MISSIONS =
			newBasicURLRequest(HTTPS, GET, "/apps/{app_id}/missions", new TypeToken<JsonResult<PagingList<Mission>>>() {
			}, TOKEN_AUTH);

	//
	//quest
	public static final BasicJsonUrlRequest<Quest> GET_QUEST =
			newBasicURLRequest(HTTPS, GET, "/apps/{app_id}/quests/{quest_id}", new TypeToken<JsonResult<Quest>>() {
			}, TOKEN_AUTH);

	/**
	 * "groups" is fixed text, while GET_QUEST puts {quest_id} in the same position.
	 */
	public static final BasicJsonUrlRequest<List<QuestGroup>> LIST_QUESTGROUPS =
			newBasicURLRequest(HTTPS, GET, "/apps/{app_id}/quests/groups", new TypeToken<JsonResult<List<QuestGroup>>>() {
			}, TOKEN_AUTH);

	/**
	 * Lists every Quest for {app_id} without paging.
	 */
	public static final BasicJsonUrlRequest<List<Quest>> LIST_QUESTS =
			newBasicURLRequest(HTTPS, GET, "/apps/{app_id}/quests", new TypeToken<JsonResult<List<Quest>>>() {
			}, TOKEN_AUTH);

	/**
	 * Completes one quest, with {complete_type} before {quest_id}.
	 */
	public static final BasicJsonUrlRequest<Quest> COMPLETTE_QUEST =
			newBasicURLRequest(HTTPS, POST, "/apps/{app_id}/quests/done/{complete_type}/{quest_id}", new TypeToken<JsonResult<Quest>>() {
			}, TOKEN_AUTH);

	/**
	 * "all" is literal and precedes {complete_type}; the reply lists the affected quests.
	 */
	public static final BasicJsonUrlRequest<List<Quest>> COMPLETTE_QUESTS =
			newBasicURLRequest(HTTPS, POST, "/apps/{app_id}/quests/done/all/{complete_type}", new TypeToken<JsonResult<List<Quest>>>() {
			}, TOKEN_AUTH);


	//////////////////////////////////
	/// TSTORE
	/////////////////////////////////

	public static final BasicJsonUrlRequest<AppProduct> VERIFY_TSTORE_PAYMENT_OF_APP_PRODUCT =
			newBasicURLRequest(HTTPS, POST, "/tstore/verify/{productType}/{productId}", new TypeToken<JsonResult<AppProduct>>() {
			}, ApiAuthType.APP_AUTH);

	/**
	 * POST with a single {productId}, returning a VaProduct.
	 */
	public static final BasicJsonUrlRequest<VaProduct> VA_CHECKOUT_VIA_VA =
			newBasicURLRequest(HTTPS, POST, "/vaccount/vcash/{productId}/checkout", new TypeToken<JsonResult<VaProduct>>() {
			}, TOKEN_AUTH);

	/**
	 * Same path as VERIFY_TSTORE_PAYMENT_OF_APP_PRODUCT, but parsed as VaProduct; the field chosen
	 * decides the decoded type.
	 */
	public static final BasicJsonUrlRequest<VaProduct> VERIFY_TSTORE_PAYMENT_OF_VA_PRODUCT =
			newBasicURLRequest(HTTPS, POST, "/tstore/verify/{productType}/{productId}", new TypeToken<JsonResult<VaProduct>>() {
			}, ApiAuthType.APP_AUTH);

	/**
	 * The "verify2" paths pair with the earlier verify ones, again split by result type.
	 */
	public static final BasicJsonUrlRequest<AppProduct> VERIFY_TSTORE_PAYMENT_OF_APP_PRODUCT_2 =
			newBasicURLRequest(HTTPS, POST, "/tstore/verify2/{productType}/{productId}", new TypeToken<JsonResult<AppProduct>>() {
			}, ApiAuthType.APP_AUTH);

	/**
	 * VaProduct twin of VERIFY_TSTORE_PAYMENT_OF_APP_PRODUCT_2 on the same path.
	 */
	public static final BasicJsonUrlRequest<VaProduct> VERIFY_TSTORE_PAYMENT_OF_VA_PRODUCT_2 =
			newBasicURLRequest(HTTPS, POST, "/tstore/verify2/{productType}/{productId}", new TypeToken<JsonResult<VaProduct>>() {
			}, ApiAuthType.APP_AUTH);

	/**
	 * Finalization returns only a Boolean.
	 */
	public static final BasicJsonUrlRequest<Boolean> PAY_FINALIZE =
			newBasicURLRequest(HTTPS, POST, "/pay/finalize", new TypeToken<JsonResult<Boolean>>() {
			}, TOKEN_AUTH);


	/**
	 * Keyed by {storeProductId} and parsed as ProductModel, with APP_AUTH.
	 */
	public static final BasicJsonUrlRequest<ProductModel> VERIFY_TSTORE =
			newBasicURLRequest(HTTPS, POST, "/tstore/sid/{storeProductId}/verify", new TypeToken<JsonResult<ProductModel>>() {
			}, ApiAuthType.APP_AUTH);

	/**
	 * Same shape as VERIFY_TSTORE under a different path prefix.
	 */
	public static final BasicJsonUrlRequest<ProductModel> VERIFY_OLLEH =
			newBasicURLRequest(HTTPS, POST, "/olleh/sid/{storeProductId}/verify", new TypeToken<JsonResult<ProductModel>>() {
			}, ApiAuthType.APP_AUTH);

	/**
	 * Path under /test/, sent over HTTP with NO_AUTH.
	 */
	public final static BasicJsonUrlRequest<List<AppInfo>> GET_APP_INFOS =
			newBasicURLRequest(HTTP, GET, "/test/apps/info_list", new TypeToken<JsonResult<List<AppInfo>>>() {
			}, ApiAuthType.NO_AUTH);

	/**
	 * Payment codes for {app_id}, fetched over HTTP without auth.
	 */
	public static final BasicJsonUrlRequest<List<PgCode>> GET_PG_CODE =
			newBasicURLRequest(HTTP, GET, "/pay/{app_id}/pgcode", new TypeToken<JsonResult<List<PgCode>>>() {
			}, ApiAuthType.NO_AUTH);

	/**
	 * {store_id} precedes {app_id} in this path.
	 */
	public static final BasicJsonUrlRequest<GoogleExtraProduct> GET_PRODUCT_FROM_GOOGLEAID =
			newBasicURLRequest(HTTP, GET, "/product/sid/{store_id}/{app_id}", new TypeToken<JsonResult<GoogleExtraProduct>>() {
			}, ApiAuthType.NO_AUTH);

	/**
	 * The import count comes back as a Long.
	 */
	public static final BasicJsonUrlRequest<Long> CONTACTS_IMPORT =
			newBasicURLRequest(HTTPS, POST, "/contact/import", new TypeToken<JsonResult<Long>>() {
			}, ApiAuthType.TOKEN_AUTH);

	/**
	 * No placeholders and NO_AUTH; the reply is wrapped in CoverViewWrapper.
	 */
	public static final BasicJsonUrlRequest<CoverViewWrapper> COVERVIEW_LIST =
			newBasicURLRequest(HTTPS, GET, "/coverview/list", new TypeToken<JsonResult<CoverViewWrapper>>() {
			}, ApiAuthType.NO_AUTH);

	/**
	 * Returns a List<App> from /management/rooting_app, sent with NO_AUTH over HTTPS.
	 */
	public static final BasicJsonUrlRequest<List<App>> CRACK_TOOLS =
			newBasicURLRequest(HTTPS, GET, "/management/rooting_app", new TypeToken<JsonResult<List<App>>>() {
			}, ApiAuthType.NO_AUTH);
}
