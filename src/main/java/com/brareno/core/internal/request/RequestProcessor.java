/*
 * Builds HTTP requests for UrlRequest objects and runs them through PPHttpClient, then hands the
 * raw response to the request's own handleResponse. execV2 serves internal API calls: it copies
 * the caller's params, adds device, locale and app id entries, builds the URI (raw for file GETs,
 * otherwise via generateApiUri from the chosen ApiHost), moves User-Agent into the headers and
 * adds auth headers by ApiAuthType. execExternal sends the raw URL path with the params and a JSON
 * content type, and adds none of those extras. Each ApiHost constant keeps public mutable host
 * settings, which are shared by every processor that resolves to that constant.
 */
package com.brareno.core.internal.request;

import android.net.Uri;
import android.text.TextUtils;

import com.brareno.core.PPConfig;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.exception.PPException;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.request.dto.ApiAuthType;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.internal.util.Util;

import java.util.Map;

public class RequestProcessor {
	public static final String PARAM_APP_ID = "app_id";
	public static final String PARAM_APP_KEY = "app_key";
	public static final String PARAM_APP_SECRET = "app_secret";
	public static final String PARAM_IMEI = "pp-imei";
	public static final String PARAM_ACCESS_TOKEN = "access_token";
	public static final String PARAM_LOCALE = "locale";
	public static final String PARAM_PACKET_VER = "ver";
	public static final String PARAM_PACKET_FP = "fp";
	public static final String PARAM_PACKET_TS = "ts";
	public static final String PARAM_USER_AGENT = "User-Agent";
	public static final String PARAM_DEVICE_CD = "device_cd";
	public static final String PARAM_DEVICE_CD_VAL = "ANDROID";
	public static final String PARAM_LOCAL_CD = "local_cd";
	public static final String PARAM_SECURE_ID = "cp-ud";
	public static final String PARAM_PACKET_UD = "pp-ud";
	public static final String PARAM_ANDROID_OS = "AOS";
	private static final String API_VERSION = "4";

	/**
	 * Enum constants are singletons, so any change made through setApiHost is seen by every
	 * RequestProcessor holding the same constant.
	 */
	private final ApiHost hostInfo;

	/**
	 * Server values with no matching case fall back to REAL inside getHostByApiServer.
	 */
	public RequestProcessor(final PPConfig.ApiServer apiServer) {
		hostInfo = ApiHost.getHostByApiServer(apiServer);
	}


	public RequestProcessor(final String host, final String dir, final int port) {
		hostInfo = ApiHost.getHostByApiServer(PPConfig.ApiServer.DEV);
		hostInfo.setApiHost(PPConfig.ApiServer.DEV, host, dir, port);
	}

	public <R, Response> R execV2(final UrlRequest<R, Response> requestV2, final Map<String, Object> params) throws Throwable {
		try {

			// Later steps add device, locale and app id entries and remove User-Agent, so they
			// work on a map from Util.copyMap or Util.newMap rather than on params itself.
			Map<String, Object> reqParams = null;
			if (params == null) {
				reqParams = Util.newMap();
			} else {
				reqParams = Util.copyMap(params);
			}

			// local_cd holds the enum constant name returned by Util.getLocaleCode.
			if (!requestV2.isExternalRequest()) {
				reqParams.put(PARAM_DEVICE_CD, PARAM_DEVICE_CD_VAL);
				reqParams.put(PARAM_LOCAL_CD, Util.getLocaleCode().name());
			}



			if(requestV2.getAuthType() == ApiAuthType.APP_AUTH) {
				// An app_id supplied by the caller takes precedence over the configured one.
				if(!reqParams.containsKey(PARAM_APP_ID)) {
					reqParams.put(PARAM_APP_ID, PPCore.getInstance().getConfig().appId);
				}
			}

			final Uri uri;
			// A file GET uses its raw URL as given, so reqParams are never appended to its query;
			// every other request gets path variables filled and, for GET, query parameters from
			// generateApiUri.
			if(requestV2 instanceof UrlFileGetRequest) {
				uri = Uri.parse(requestV2.getRawUrl());
			} else {
				uri = generateApiUri(hostInfo, requestV2, reqParams);
				PPLog.e(uri.toString());
			}
			if(uri == null) {
				PPLog.e("pplus_network", "fail to generate uri! req:" + requestV2);
				throw new PPException("fail to generate request uri!");
			}

			Map<String, Object> headerParams = Util.newMap();

			// Taking User-Agent out of reqParams keeps it out of the params passed to execute and
			// sends it as a header instead.
			if(reqParams.containsKey(PARAM_USER_AGENT)) {
				String userAgent = (String)reqParams.get(PARAM_USER_AGENT);
				reqParams.remove(PARAM_USER_AGENT);
				headerParams.put(PARAM_USER_AGENT, userAgent);
			}

			// TOKEN_AUTH sends only the access token header; APP_AUTH sends an empty pp-imei value
			// plus configuration entries; any other auth type, including null, adds no auth
			// header.
			if(requestV2.getAuthType() == ApiAuthType.TOKEN_AUTH) {
				headerParams.put(PARAM_ACCESS_TOKEN, PPCore.getInstance().getAccessToken());
			} else if(requestV2.getAuthType() == ApiAuthType.APP_AUTH) {
				headerParams.put(PARAM_IMEI, "");
				// 설정값을 헤더에 추가함 (app_key 제외).
				for (Map.Entry<String, Object> param : PPCore.getInstance().getConfig().toMap().entrySet()) {
					if(!param.getKey().equals(PARAM_APP_KEY)){
						headerParams.put(param.getKey(), param.getValue());
					}
				}
			}

			// Only CustomUrlRequest instances get the cp-ud header, computed by
			// Util.getSaltSecureId from the core context.
			if(requestV2 instanceof CustomUrlRequest) {
				String saltSecureId = Util.getSaltSecureId(PPCore.getInstance().getCtx());
				headerParams.put(PARAM_SECURE_ID, saltSecureId);
			}

			// The request's handler performs the actual send and receive and produces the Response
			// value that handleResponse converts to R.
			final Response response = PPHttpClient.getClient().execute(uri, headerParams, reqParams, requestV2.getRequestHandler());

			return requestV2.handleResponse(response);
		} catch (final ApiFailException e) {
			throw e;
		} catch (final Exception e) {
			throw new RequestFailException(e);
		}
	}

	/**
	 * The DEV branch is chosen by this processor's hostInfo field, not by the apiHost argument,
	 * which only supplies the host values.
	 */
	public Uri generateApiUri(final ApiHost apiHost, final UrlRequest requestV2, final Map<String, ? super Object> reqParams) {
		final Uri.Builder builder = new Uri.Builder();
		if(ApiHost.DEV == hostInfo) {
			builder.scheme("HTTP");
			// Static requests use staticHost and the port is always written out, e.g. port 80
			// gives "<host>:80".
			builder.encodedAuthority((requestV2.isStaticRequest()? apiHost.staticHost : apiHost.host) + ":" + apiHost.port);
			builder.encodedPath(apiHost.urlPrefix + RequestHelper.setPathVariables(requestV2.getRawUrl(), reqParams, true));
		} else {
			// Non-DEV hosts use HTTPS with no explicit port and no urlPrefix.
			builder.scheme(RequestScheme.HTTPS.name());
			if(requestV2.isStaticRequest()) {
				builder.encodedAuthority(apiHost.staticHost);
			} else {
				// Non-static requests pass through getHostByIsDsa, so the DSA option can change
				// the authority.
				builder.encodedAuthority(apiHost.getHostByIsDsa());
			}
			builder.encodedPath(RequestHelper.setPathVariables(requestV2.getRawUrl(), reqParams, true));
		}


		// Composite requests hand reqParams to makeCompositeReqParam instead of the query string;
		// for non-GET methods the params are not added to the URI at all.
		if(requestV2 instanceof CompositeUrlRequest) {
			((CompositeUrlRequest)requestV2).makeCompositeReqParam(reqParams);
		} else if(reqParams != null && requestV2.getMethod() == HttpMethod.GET){
			//append request parameters to uri.
			for(final Map.Entry<String, ? super Object> entry : reqParams.entrySet()) {
				final Object val = entry.getValue();
				// A null value becomes an empty query value, e.g. {page: null} yields "page=".
				builder.appendQueryParameter(entry.getKey(), val == null? "" : val.toString());
			}
		}

		PPLog.w(builder.build().toString());
		return builder.build();
	}






	/**
	 * Only encodedPath is set from the raw URL with path variables filled, so whatever scheme and
	 * host the raw URL carries ends up in the path; no device, locale, app id or auth data is
	 * added.
	 */
	public <Result, Response> Result execExternal(final UrlRequest<Result, Response> requestV2, final Map<String, Object> params) throws Throwable {
		try {
			Map<String, Object> reqParams = null;
			if (params == null) {
				reqParams = Util.newMap();
			} else {
				reqParams = Util.copyMap(params);
			}

			final Uri.Builder builder = new Uri.Builder();
			builder.encodedPath(RequestHelper.setPathVariables(requestV2.getRawUrl(), reqParams, true));

			if(requestV2 instanceof CompositeUrlRequest) {
				((CompositeUrlRequest)requestV2).makeCompositeReqParam(reqParams);
			} else if(reqParams != null && requestV2.getMethod() == HttpMethod.GET){
				//append request parameters to uri.
				for(final Map.Entry<String, ? super Object> entry : reqParams.entrySet()) {
					final Object val = entry.getValue();
					builder.appendQueryParameter(entry.getKey(), val == null? "" : val.toString());
				}
			}

			final Uri uri = builder.build();
			if(uri == null) {
				PPLog.e("pplus_network", "fail to generate uri! ");
				throw new PPException("fail to generate request uri!");
			}

			final Map<String, Object> headerParams = Util.newMap();
			if(reqParams != null && reqParams.containsKey(PARAM_USER_AGENT)) {
				String userAgent = (String)reqParams.get(PARAM_USER_AGENT);
				reqParams.remove(PARAM_USER_AGENT);
				headerParams.put(PARAM_USER_AGENT, userAgent);
			}
			// Content-Type is always application/json here, whatever the request method.
			headerParams.put("Content-Type", "application/json");
			final Response response = PPHttpClient.getClient().execute(uri, headerParams, reqParams, requestV2.getRequestHandler());

			// A null response, or one whose toString() is empty, returns null without calling
			// handleResponse.
			if(response != null && !TextUtils.isEmpty(response.toString())) {
				return requestV2.handleResponse(response);
			} else {
				return null;
			}
		} catch (final ApiFailException e) {
			throw e;
		} catch (final Exception e) {
			throw new RequestFailException(e);
		}
	}


	/**
	 * All seven constants use the four-argument constructor with an empty prefix and port 80; the
	 * shorter constructors set staticHost equal to host.
	 */
	public static enum ApiHost {
		DEV("dev.brareno.com", "dev.brareno.com", "", 80),
		QA("qa.brareno.com", "qa.static.brareno.com", "", 80),
		REAL("brareno.com", "static.brareno.com", "", 80),
		NEON_QA("qa-www.neonapi.com/api", "neon-dqfile.akamaized.net", "", 80),
		NEON_DEV("dev-www.neonapi.com/api", "neon-devfile.akamaized.net", "", 80),
		NEON_RDY("rdy-www.neonapi.com/api", "rdy.www.neonapi.com/api", "", 80),
		NEON_REAL("www.neonapi.com/api", "neon-file.akamaized.net", "", 80);

		public String host;
		public String staticHost;
		public String urlPrefix;
		public int port;

		ApiHost(final String host, final String urlPrefix) {
			this.host = host;
			this.staticHost = host;
			this.urlPrefix = urlPrefix;
			this.port = 80;
		}
		ApiHost(final String host, final String urlPrefix, final int port) {
			this.host = host;
			this.staticHost = host;
			this.urlPrefix = urlPrefix;
			this.port = port;
		}
		ApiHost(final String host, final String staticHost, final String urlPrefix, final int port) {
			this.host = host;
			this.staticHost = staticHost;
			this.urlPrefix = urlPrefix;
			this.port = port;
		}

		/**
		 * DSA 사용 시, host의 www를 global로 replace 함.
		 */
		public String getHostByIsDsa() {
			if(PPCore.getInstance().getConfig().optionalConfig.isDsa) {
				return host.replace("www", "global");
			} else {
				return host;
			}
		}

		public static ApiHost getHostByApiServer(final PPConfig.ApiServer apiServer) {
			// Switching on a null apiServer throws NullPointerException; unmatched values fall
			// through to REAL.
			switch (apiServer) {
			case REAL:
				return REAL;
			case QA:
				return QA;
			case NEON_REAL:
				return NEON_REAL;
			case NEON_QA:
				return NEON_QA;
			case NEON_DEV:
				return NEON_DEV;
			case NEON_RDY:
				return NEON_RDY;
			case DEV:
				return DEV;
			}
			return REAL;
		}

		public void setApiHost(final PPConfig.ApiServer apiServer, final String host, final String dir, final int port){
			// Calls for any server other than DEV are ignored silently; staticHost is set to the
			// same value as host.
			if(apiServer == PPConfig.ApiServer.DEV){
				this.host = host;
				this.staticHost = host;
				this.urlPrefix = dir;
				this.port = port;
			}
		}
	}
}
