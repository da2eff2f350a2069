/*
 * Fetches reference lists from the "lists" resource: colors, vehicle brands, cities of a country,
 * vehicle insurance companies, countries matched by name, and fuel consumption units. Every method
 * is a GET that builds its query parameters and runs a new HttpTask with the current tokens. On
 * success it forwards any renewed credentials to the refresh listener, then hands the caller a
 * Response wrapping a Collection of the matching entity type. An absent body yields an empty
 * Response. An HttpError goes only to the error listener, never to the caller's callback.
 */
package com.lw.plsapidal.model.queries;

import android.content.Context;

import com.fasterxml.jackson.core.type.TypeReference;
import com.lw.plsapidal.core.Callback;
import com.lw.plsapidal.core.Mapper;
import com.lw.plsapidal.core.SimpleCallback;
import com.lw.plsapidal.model.entities.AutomotorBrand;
import com.lw.plsapidal.model.entities.AutomotorInsuranceCompanies;
import com.lw.plsapidal.model.entities.City;
import com.lw.plsapidal.model.entities.Collection;
import com.lw.plsapidal.model.entities.Color;
import com.lw.plsapidal.model.entities.Country;
import com.lw.plsapidal.model.entities.FuelAverageConsumptionUnit;
import com.lw.plsapidal.model.entities.Response;
import com.lw.plsapidal.rest.HttpError;
import com.lw.plsapidal.rest.HttpTask;
import com.lw.plsapidal.rest.OnHttpErrorListener;
import com.lw.plsapidal.rest.OnRefreshTokenListener;
import com.lw.plsapidal.rest.ProxyResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class QLists extends Query {

    /**
     * The third argument, tenant_id, fills the position in which the other query classes pass
     * their skin.
     */
    public QLists(String accessToken, String refreshToken, String tenant_id, Context context, OnHttpErrorListener onHttpErrorListener, OnRefreshTokenListener onRefreshTokenListener) {
        super(accessToken, refreshToken, tenant_id, context, "lists", onHttpErrorListener, onRefreshTokenListener);
    }

    /**
     * culture is passed through unchanged, so the caller picks the language code, unlike
     * getAverageFuelConsumptionUnits, which always sends "es".
     */
    public void getColors(String culture, final SimpleCallback<Response<Collection<Color>>> callback) {
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("culture", culture));

        HttpTask httpTask = new HttpTask(accessToken, refreshToken, null);
        httpTask.execute(apiUrl, "GET", "colors", parameters, new Callback<ProxyResponse, HttpError>() {
            @Override
            public void done(ProxyResponse proxyResponse) {
                if (proxyResponse.auth != null) {
                    onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
                }

                // The TypeReference subclass carries the nested generic type
                // Response<Collection<Color>>, which a class literal cannot; each method below
                // repeats this pattern with its own entity type.
                Response<Collection<Color>> response = (proxyResponse.content != null ? Mapper.Deserialize(proxyResponse.content, new TypeReference<Response<Collection<Color>>>() {
                }) : new Response<Collection<Color>>());
                callback.done(response);
            }

            @Override
            public void error(HttpError httpError) {
                // The caller's callback is not called on failure, so code waiting on it must rely
                // on the error listener to learn the request ended.
                onHttpErrorListener.onHttpError(httpError);
            }
        });
    }

    /**
     * Obtiene marcas de automotores
     *
     * @param callback Respuesta al llamado
     */
    public void getAutomotorBrands(final SimpleCallback<Response<Collection<AutomotorBrand>>> callback) {

        // The list stays empty, so the request carries no query parameters and no filter is
        // applied on this side.
        List<NameValuePair> parameters = new ArrayList<>();

        HttpTask httpTask = new HttpTask(accessToken, refreshToken, null);
        httpTask.execute(apiUrl, "GET", "automotorbrands", parameters, new Callback<ProxyResponse, HttpError>() {
            @Override
            public void done(ProxyResponse proxyResponse) {
                if (proxyResponse.auth != null) {
                    onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
                }

                Response<Collection<AutomotorBrand>> response = (proxyResponse.content != null ? Mapper.Deserialize(proxyResponse.content, new TypeReference<Response<Collection<AutomotorBrand>>>() {
                }) : new Response<Collection<AutomotorBrand>>());
                callback.done(response);
            }

            @Override
            public void error(HttpError httpError) {
                onHttpErrorListener.onHttpError(httpError);
            }
        });
    }

    /**
     * Obtiene ciudades de un país
     *
     * @param countryId (int)Identificación del país
     * @param callback  Respuesta al llamado
     */
    public void getCities(String countryId, final SimpleCallback<Response<Collection<City>>> callback) {
        List<NameValuePair> parameters = new ArrayList<>();
        // countryId is sent as the caller's text without conversion, so a numeric id must already
        // be written as digits, such as "57".
        parameters.add(new BasicNameValuePair("countryId", countryId));

        HttpTask httpTask = new HttpTask(accessToken, refreshToken, null);
        httpTask.execute(apiUrl, "GET", "cities", parameters, new Callback<ProxyResponse, HttpError>() {
            @Override
            public void done(ProxyResponse proxyResponse) {
                if (proxyResponse.auth != null) {
                    onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
                }

                // Deserialized as a collection of City entries; an absent body gives an empty
                // Response, not a Response holding an empty collection.
                Response<Collection<City>> response = (proxyResponse.content != null ? Mapper.Deserialize(proxyResponse.content, new TypeReference<Response<Collection<City>>>() {
                }) : new Response<Collection<City>>());
                callback.done(response);
            }

            @Override
            public void error(HttpError httpError) {
                onHttpErrorListener.onHttpError(httpError);
            }
        });
    }

    /**
     * Obtiene compañías de seguro de automotores
     *
     * @param callback Respuesta al llamado
     */
    public void getInsuranceCompanies(final SimpleCallback<Response<Collection<AutomotorInsuranceCompanies>>> callback) {

        // No parameters are sent, the same as in getAutomotorBrands.
        List<NameValuePair> parameters = new ArrayList<>();

        HttpTask httpTask = new HttpTask(accessToken, refreshToken, null);
        httpTask.execute(apiUrl, "GET", "insurancecompanies", parameters, new Callback<ProxyResponse, HttpError>() {
            @Override
            public void done(ProxyResponse proxyResponse) {
                if (proxyResponse.auth != null) {
                    onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
                }

                Response<Collection<AutomotorInsuranceCompanies>> response = (proxyResponse.content != null ? Mapper.Deserialize(proxyResponse.content, new TypeReference<Response<Collection<AutomotorInsuranceCompanies>>>() {
                }) : new Response<Collection<AutomotorInsuranceCompanies>>());
                callback.done(response);
            }

            @Override
            public void error(HttpError httpError) {
                onHttpErrorListener.onHttpError(httpError);
            }
        });
    }

    /**
     * Obtiene una lista de países
     *
     * @param countryName Nombre del país
     * @param maxResults  Número máximo de coincidencias a ser retornadas
     * @param callback    Respuesta al llamado
     */
    public void getCountriesByName(String countryName, int maxResults, final SimpleCallback<Response<Collection<Country>>> callback) {
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("countryName", countryName));
        // maxResults travels under the name "size"; countryName "Col" with maxResults 5 produces
        // the pairs ("countryName", "Col") and ("size", "5").
        parameters.add(new BasicNameValuePair("size", String.valueOf(maxResults)));

        HttpTask httpTask = new HttpTask(accessToken, refreshToken, null);
        httpTask.execute(apiUrl, "GET", "countries", parameters, new Callback<ProxyResponse, HttpError>() {
            @Override
            public void done(ProxyResponse proxyResponse) {
                if (proxyResponse.auth != null) {
                    onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
                }

                // Country matches come back as a Collection inside Response; an absent body gives
                // an empty Response rather than an empty list.
                Response<Collection<Country>> response = (proxyResponse.content != null ? Mapper.Deserialize(proxyResponse.content, new TypeReference<Response<Collection<Country>>>() {
                }) : new Response<Collection<Country>>());
                callback.done(response);
            }

            @Override
            public void error(HttpError httpError) {
                onHttpErrorListener.onHttpError(httpError);
            }
        });
    }

    public void getAverageFuelConsumptionUnits(final SimpleCallback<Response<Collection<FuelAverageConsumptionUnit>>> callback) {
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("culture", "es"));

        HttpTask httpTask = new HttpTask(accessToken, refreshToken, null);
        httpTask.execute(apiUrl, "GET", "averagefuelconsumptionunits", parameters, new Callback<ProxyResponse, HttpError>() {
            @Override
            public void done(ProxyResponse proxyResponse) {
                if (proxyResponse.auth != null) {
                    onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
                }
                // Deserialized into Response<Collection<FuelAverageConsumptionUnit>>; as in the
                // other list methods, no body means an empty Response reaches the callback.
                Response<Collection<FuelAverageConsumptionUnit>> response = (proxyResponse.content != null ? Mapper.Deserialize(proxyResponse.content, new TypeReference<Response<Collection<FuelAverageConsumptionUnit>>>() {
                }) : new Response<Collection<FuelAverageConsumptionUnit>>());
                callback.done(response);
            }

            @Override
            public void error(HttpError httpError) {
                onHttpErrorListener.onHttpError(httpError);
            }
        });
    }

}
