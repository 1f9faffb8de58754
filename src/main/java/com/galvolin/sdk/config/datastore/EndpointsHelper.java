/*
 * Looks up typed endpoints in a parsed Endpoints message and assembles URL strings from them. The
 * four getters scan the list in order and return the first endpoint whose field is set. They throw
 * IllegalArgumentException when no endpoint has the field or when the set field yields null.
 * getConfigUrl joins a base and a config endpoint through getHttpUrl, which renders either a
 * structured Uri via getUrlFromUri or a plain URL. getMqttUrl builds a tcp or ssl address.
 */
package com.galvolin.sdk.config.datastore;

import android.support.annotation.NonNull;

import com.galvolin.protobuf.config.endpoints.nano.HttpEndpointFactory;
import com.galvolin.protobuf.config.endpoints.nano.MqttEndpointFactory;
import com.galvolin.protobuf.config.nano.EndpointFactory;

public class EndpointsHelper {

	@NonNull
	public static HttpEndpointFactory.HttpEndpoint getBaseEndpoint(@NonNull EndpointFactory.Endpoints endpoints) throws IllegalArgumentException {
		// Only the first endpoint with a base field counts, and later ones are never examined,
		// even if this one holds null.
		for (EndpointFactory.Endpoint endpoint : endpoints.endpoints) {
			if (endpoint.hasBase()) {
				HttpEndpointFactory.HttpEndpoint httpEndpoint =  endpoint.getBase();
				if (httpEndpoint != null) {
					return httpEndpoint;
				} else {
					throw new IllegalArgumentException("Base endpoint is null");
				}
			}
		}
		throw new IllegalArgumentException("Base endpoint not found");
	}

	@NonNull
	public static HttpEndpointFactory.HttpEndpoint getConfigEndpoint(@NonNull EndpointFactory.Endpoints endpoints) throws IllegalArgumentException {
		for (EndpointFactory.Endpoint endpoint : endpoints.endpoints) {
			if (endpoint.hasConfig()) {
				HttpEndpointFactory.HttpEndpoint httpEndpoint =  endpoint.getConfig();
				if (httpEndpoint != null) {
					return httpEndpoint;
				} else {
					throw new IllegalArgumentException("Config endpoint is null");
				}
			}
		}
		throw new IllegalArgumentException("Config endpoint not found");
	}

	@NonNull
	public static MqttEndpointFactory.MqttEndpoint getMqttEndpoint(@NonNull EndpointFactory.Endpoints endpoints) throws IllegalArgumentException {
		for (EndpointFactory.Endpoint endpoint : endpoints.endpoints) {
			if (endpoint.hasMqtt()) {
				MqttEndpointFactory.MqttEndpoint mqttEndpoint = endpoint.getMqtt();
				if (mqttEndpoint != null) {
					return mqttEndpoint;
				} else {
					throw new IllegalArgumentException("MQTT endpoint is null");
				}
			}
		}
		throw new IllegalArgumentException("MQTT endpoint not found");
	}

	@NonNull
	public static HttpEndpointFactory.HttpEndpoint getCloudinaryEndpoint(@NonNull EndpointFactory.Endpoints endpoints) throws IllegalArgumentException {
		for (EndpointFactory.Endpoint endpoint : endpoints.endpoints) {
			if (endpoint.hasCloudinary()) {
				HttpEndpointFactory.HttpEndpoint httpEndpoint = endpoint.getCloudinary();
				if (httpEndpoint != null) {
					return httpEndpoint;
				} else {
					throw new IllegalArgumentException("Cloudinary endpoint is null");
				}
			}
		}
		throw new IllegalArgumentException("Cloudinary endpoint not found");
	}

	/**
	 * Unlike getBaseEndpoint, the last base and the last config found win, and a null from a
	 * getter counts as not found. Because of the else-if, an endpoint that carries a base is never
	 * checked for a config.
	 */
	public static @NonNull String getConfigUrl(@NonNull EndpointFactory.Endpoints endpoints) throws IllegalArgumentException {
		HttpEndpointFactory.HttpEndpoint base = null;
		HttpEndpointFactory.HttpEndpoint config = null;
		for (EndpointFactory.Endpoint endpoint : endpoints.endpoints) {
			if (endpoint.hasBase()) {
				base = endpoint.getBase();
			} else if (endpoint.hasConfig()) {
				config = endpoint.getConfig();
			}
		}

		// Base is checked first, so with neither endpoint present the error names the base
		// endpoint.
		if (base != null) {
			if (config != null) {
				return getConfigUrl(base, config);
			}
			throw new IllegalArgumentException("Config endpoint not found");
		}
		throw new IllegalArgumentException("Base endpoint not found");
	}

	@NonNull
	public static String getConfigUrl(@NonNull HttpEndpointFactory.HttpEndpoint baseEndpoint, @NonNull HttpEndpointFactory.HttpEndpoint configEndpoint) throws IllegalArgumentException {
		return getHttpUrl(baseEndpoint) + getHttpUrl(configEndpoint);
	}

	@NonNull
	public static String getMqttUrl(@NonNull EndpointFactory.Endpoints endpoints) throws IllegalArgumentException {
		MqttEndpointFactory.MqttEndpoint mqttEndpoint = getMqttEndpoint(endpoints);
		return getMqttUrl(mqttEndpoint);
	}

	@NonNull
	public static String getMqttUrl(@NonNull MqttEndpointFactory.MqttEndpoint mqttEndpoint) {
		String protocol = (mqttEndpoint.secure == MqttEndpointFactory.MqttEndpoint.NONE) ? "tcp://" : "ssl://";
		return protocol + mqttEndpoint.uri + ":" + mqttEndpoint.port;
	}

	@NonNull
	public static String getHttpUrl(@NonNull HttpEndpointFactory.HttpEndpoint httpEndpoint) throws IllegalArgumentException {
		String url;

		// When both a Uri and a URL report being set, the Uri takes precedence.
		if (httpEndpoint.hasUri()) {
			HttpEndpointFactory.HttpEndpoint.Uri uri = httpEndpoint.getUri();
			if (uri != null) {
				url = getUrlFromUri(uri);
			} else {
				throw new IllegalArgumentException("Uri is null");
			}
		} else if (httpEndpoint.hasUrl()) {
			String httpUrl = httpEndpoint.getUrl();
			if (httpUrl != null) {
				url = httpUrl;
			} else {
				throw new IllegalArgumentException("URL is null");
			}
		} else {
			throw new IllegalArgumentException("URL or Uri not found");
		}

		return url;
	}

	@NonNull
	private static String getUrlFromUri(@NonNull HttpEndpointFactory.HttpEndpoint.Uri uri) {
		// Without a server, the result has no scheme or host and is just path plus query, such as
		// /config?x=1, which suits a config endpoint appended to a base. Path and query are
		// appended as given, with no separator added.
		String url = "";
		if ((uri.server != null) && (!uri.server.isEmpty())) {
			// Both HTTPS kinds give https and any other type gives http. The port is always
			// written, even when it is the default for the scheme.
			String protocol = ((HttpEndpointFactory.HttpEndpoint.Uri.HTTPS == uri.protocolType) || (HttpEndpointFactory.HttpEndpoint.Uri.HTTPS_MUTUAL_AUTH == uri.protocolType)) ? "https://" : "http://";
			url = protocol + uri.server + ":" + uri.port;
		}

		if (uri.path != null) {
			url += uri.path;
		}

		if (uri.query != null) {
			url += uri.query;
		}

		return url;
	}
}
