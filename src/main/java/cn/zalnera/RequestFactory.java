/*
 * Thin static wrappers over okhttp, StringBuilder, Gson and Intent. Several methods only forward
 * to another and return its result unchanged. Every request is a POST whose URL is TextHelper.wrap
 * applied to the endpoint name. The StringBuilder helpers return the builder's whole contents, not
 * just the parts they append.
 */
package cn.zalnera;

import android.content.Intent;

import com.google.gson.Gson;
import com.ralvelin.lanroza.model.PayStepSelection;

import java.lang.reflect.Type;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Small string, request and JSON helpers shared by the screens.
 */
public class RequestFactory {

    public static Request buildRequest(Request.Builder builder, RequestBody body, String endpoint) {
        // The builder passed in may already carry headers; they stay on the request.
        return builder.url(TextHelper.wrap(endpoint)).post(body).build();
    }

    public static Request postRequest(Request.Builder builder, RequestBody body, String endpoint) {
        // postRequest, buildPost and newRequest each give exactly what buildRequest gives.
        return buildRequest(builder, body, endpoint);
    }

    public static Request buildPost(Request.Builder builder, RequestBody body, String endpoint) {
        return buildRequest(builder, body, endpoint);
    }

    public static Request newRequest(Request.Builder builder, RequestBody body, String endpoint) {
        return buildRequest(builder, body, endpoint);
    }

    public static FormBody buildForm(FormBody.Builder builder, String k1, String v1, String k2, String v2) {
        // Pairs are added in the order given; FormBody rejects a null key or value.
        return builder.add(k1, v1).add(k2, v2).build();
    }

    public static FormBody addPairsAndBuild(FormBody.Builder builder, String k1, String v1, String k2, String v2) {
        return buildForm(builder, k1, v1, k2, v2);
    }

    public static StringBuilder newBuilder(String s) {
        return new StringBuilder(s);
    }

    public static StringBuilder newStringBuilder(String s) {
        return new StringBuilder(s);
    }

    public static StringBuilder createBuilder(String s) {
        return new StringBuilder(s);
    }

    public static StringBuilder messageBuilder(String s) {
        return new StringBuilder(s);
    }

    public static StringBuilder prefixBuilder(String s) {
        return new StringBuilder(s);
    }

    public static StringBuilder builderOf(String s) {
        return new StringBuilder(s);
    }

    public static StringBuilder builderOf(String a, String b) {
        // Starts empty and appends both, so ("a/", "b") gives "a/b".
        return new StringBuilder().append(a).append(b);
    }

    public static StringBuilder builderOfPair(String a, String b) {
        return builderOf(a, b);
    }

    public static String appendTwo(StringBuilder sb, String a, String b) {
        // The string includes what sb already held: sb "x" with "y" and "z" gives "xyz". sb keeps
        // the appended text afterwards.
        return sb.append(a).append(b).toString();
    }

    public static String appendAndBuild(StringBuilder sb, String a, String b) {
        return appendTwo(sb, a, b);
    }

    public static String joinPath(StringBuilder sb, String a, String b) {
        return appendTwo(sb, a, b);
    }

    public static String concat(StringBuilder sb, String a, String b) {
        return appendTwo(sb, a, b);
    }

    public static String appendThree(StringBuilder sb, String a, String b, String c) {
        return sb.append(a).append(b).append(c).toString();
    }

    public static String concat(String a, String b, String c) {
        return a + b + c;
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    public static String concatWithInt(String a, int n, String b) {
        // ("Sentence_", 12, ".mp3") gives "Sentence_12.mp3".
        return a + n + b;
    }

    public static String nameWithExtension(String name, String extension) {
        return name + extension;
    }

    public static Object fromJson(String json, Type type) {
        // A new Gson is created for each call; the caller casts the result to the type it passed.
        return new Gson().fromJson(json, type);
    }

    public static Object parseJson(String json, Type type) {
        return fromJson(json, type);
    }

    public static Intent createIntent(String action) {
        return new Intent(action);
    }

    public static Intent newIntent(String action) {
        return new Intent(action);
    }

    public static PayStepSelection addSelection(List<PayStepSelection> list, PayStepSelection selection) {
        // Adds the given selection, then returns a new empty PayStepSelection rather than the one
        // just added.
        list.add(selection);
        return new PayStepSelection();
    }
}
