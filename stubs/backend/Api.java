// Stand-in for the app's own REST backend (see BackendServer): the endpoints that the app's
// request classes (SolomoApi/*) reach, answered from the in-memory Store.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One method per endpoint; each takes the parsed request and returns the JSON object (or, for the
 * activity feed and the blog, the JSON array) that the app reads. Parameter names, reply fields
 * and success flags follow the app's request classes and their callers (notes/backend.md).
 * Application errors are answered in the JSON with the endpoint's own failure flag.
 */
final class Api {

    private static final int PAGE_SIZE = 10;

    private final Store s;
    private final PubSub mPubSub;
    private final Translator mTranslator = new Translator();

    Api(Store store, PubSub pubSub) {
        s = store;
        mPubSub = pubSub;
    }

    /** Routes an /api/v4/ path (given without that prefix and without a trailing slash). */
    Object handle(String path, Request r) throws JSONException {
        synchronized (s) {
            return route(path, r);
        }
    }

    private Object route(String path, Request r) throws JSONException {
        Matcher m;
        // ---- session and account
        if (path.equals("signin")) return signin(r);
        if (path.equals("signin_digits")) return signinDigits(r);
        if (path.equals("signin_facebook")) return signinFacebook(r);
        if (path.equals("users/new")) return usersNew(r);
        if (path.equals("sign_out")) return signOut(r);
        if (path.equals("users/update")) return usersUpdate(r);
        if (path.equals("users/show")) return usersShow(r);
        if (path.equals("users/location")) return usersLocation(r);
        if ((m = match("users/(\\d+)/add_social_networks_user", path)) != null) return addSocialNetworks(r);
        if (path.equals("beta_android_upgrade_url")) return upgradeUrl(r);
        if (path.equals("checkin")) return checkin(r);
        // ---- businesses
        if (path.equals("search/searchv5")) return searchBusinesses(r);
        if ((m = match("business/showdetail/(\\d+)", path)) != null) return businessDetail(r, Long.parseLong(m.group(1)));
        if (path.equals("business/claim")) return businessClaim(r);
        if (path.equals("business/simple_create")) return businessCreate(r);
        if (path.equals("curated_lists/get")) return curatedLists(r);
        if ((m = match("business/favorite_list_(\\w+)", path)) != null) return favoriteList(r, m.group(1));
        if (path.equals("categories/suggestions_for_new_business")) return newBusinessCategories();
        if (path.equals("categories/menu_suggestions_with_images")) return menuCategories();
        if (path.equals("products/searchv2")) return productSearch(r);
        if (path.equals("product/getbyid")) return productDetail(r);
        // ---- deals
        if ((m = match("deal/(\\d+)", path)) != null) return dealDetail(r, Long.parseLong(m.group(1)));
        if ((m = match("deals/(\\d+)/redeem", path)) != null) return dealRedeem(r, Long.parseLong(m.group(1)));
        if (path.equals("deals")) return dealsHome(r);
        if (path.equals("deals/search")) return dealSearch(r);
        if ((m = match("deals/favorite_list_(\\w+)", path)) != null) return dealList(r, m.group(1));
        // ---- events
        if (path.equals("event/getbyid")) return eventDetail(r);
        if (path.equals("events/searchv2")) return eventSearch(r);
        if ((m = match("events/favorite_list_(\\w+)", path)) != null) return eventList(r, m.group(1));
        // ---- experiences, reviews, ratings, likes
        if (path.equals("experiences")) return experienceList(r);
        if (path.equals("search_experiences")) return experienceSearch(r);
        if ((m = match("experiences/(\\d+)/photos", path)) != null) {
            long id = Long.parseLong(m.group(1));
            return r.upload() != null || "POST".equals(r.method) ? photoUpload(r, id) : experiencePhotos(r, id);
        }
        if ((m = match("experiences/(\\d+)", path)) != null) return experienceDetail(r, s.experiences.get(Long.parseLong(m.group(1))));
        if ((m = match("deep_experiences/(.+)", path)) != null) return experienceDetail(r, experienceBySlug(m.group(1)));
        if (path.equals("reviews")) return "POST".equals(r.method) ? reviewCreate(r) : reviewList(r);
        if (path.equals("likes")) return likeCreate(r);
        if (path.equals("like")) return likeToggle(r);
        if (path.equals("ratings/set")) return ratingSet(r);
        if ((m = match("rating/(\\d+)", path)) != null) return ratingDetail(r, Long.parseLong(m.group(1)));
        if ((m = match("(\\w+)/flag_as_objectionable", path)) != null) return flag(r, m.group(1));
        // ---- photos
        if (path.equals("photos/upload")) return photoUpload(r, -1);
        if (path.equals("photos/destroy")) return photoDestroy(r);
        if (path.equals("photos/update_text")) return photoUpdateText(r);
        if ((m = match("photos/(\\d+)", path)) != null) return photoDetail(r, Long.parseLong(m.group(1)));
        // ---- bookings, payments, cards, credits
        if (path.equals("rollins/services/v1/bookings")) return bookingCreate(r);
        if (path.equals("rollins/services/v1/bookings/booked/check")) return bookingCheck(r);
        if ((m = match("rollins/services/v1/bookings/(\\d+)", path)) != null) {
            long id = Long.parseLong(m.group(1));
            return "DELETE".equals(r.method) ? bookingCancel(r, id) : bookingDetail(r, id);
        }
        if (path.equals("rollins/services/v1/payments")) return payment(r);
        if ((m = match("rollins/services/v1/users/(\\d+)/bookings", path)) != null) return userBookings(r);
        if ((m = match("rollins/services/v1/users/(\\d+)/provider/(\\d+)/payment_sources", path)) != null) return cardList(r);
        if ((m = match("rollins/services/v1/users/(\\d+)/provider/(\\d+)/delete_payment_source", path)) != null) return cardDelete(r);
        if ((m = match("rollins/services/v1/users/(\\d+)/provider/(\\d+)/sources/add", path)) != null) return cardAdd(r);
        if ((m = match("reed/services/v1/users/(\\d+)/credits/total", path)) != null) return credits(r);
        // ---- contacts
        if (path.equals("ab_contact_import")) return contactImport(r);
        if (path.equals("ab_contacts_list")) return contactList(r);
        if (path.equals("ab_contact_update")) return contactUpdate(r);
        if (path.equals("ab_contact_delete")) return contactDelete(r);
        if (path.equals("ab_contact_add")) return contactAdd(r);
        if (path.equals("ab_contact_search")) return contactSearch(r);
        if (path.equals("ab_contact_history")) return contactHistory(r);
        // ---- chat
        if (path.equals("chat_messages/send_it")) return chatSend(r);
        if (path.equals("chat_messages/history")) return chatHistory(r);
        if (path.equals("chat_messages/identifyuuid")) return chatIdentify(r);
        if (path.equals("util/timestamp")) return obj("timestamp", String.valueOf(System.currentTimeMillis() / 1000L));
        if (path.equals("chat_streams/create_and_subscribe")) return chatCreate(r);
        if (path.equals("chat_streams/leave_group")) return chatLeave(r);
        if (path.equals("chat_streams/mark_as_viewed")) return chatMarkViewed(r);
        if (path.equals("chat_streams/join_group")) return chatJoinBusinessGroup(r);
        if (path.equals("chat_streams/rename_group")) return chatRename(r);
        if (path.equals("chat_streams/comment_create_or_join")) return chatComment(r);
        if (path.equals("chat_streams/invite")) return chatInvite(r);
        if (path.equals("chat_streams/respond_to_invite")) return chatRespondToInvite(r);
        if (path.equals("chat_pixiedust/join_chat")) return chatAddMember(r);
        if (path.equals("chat_pixiedust/expunge_from_chat")) return chatRemoveMember(r);
        if (path.equals("multichat/new")) return multichatNew(r);
        if (path.equals("multichat/history")) return obj("success", "true", "requests", new JSONArray());
        // ---- other
        if (path.equals("activity/feed")) return activityFeed(r);
        if (path.equals("mi_analytics/register") || path.equals("mi_analytics/deviceregister")
                || path.equals("mobile_error_logs/register") || path.equals("mobile_status_reports/register")) {
            return report(r, path);
        }
        if (path.equals("translations/translate")) return translate(r);
        if (path.equals("translations/languages")) return languages();
        if (path.equals("translations/detect")) return detect(r);
        return error("unknown endpoint: " + path);
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    // ================================================================== helpers

    private static JSONObject obj(Object... keyValues) {
        return Store.obj(keyValues);
    }

    private static void put(JSONObject target, String key, Object value) {
        Store.put(target, key, value);
    }

    /** A failure in every flag style the app reads (result, success, status). */
    static JSONObject error(String message) {
        return obj("result", "error", "success", false, "status", false, "description", message,
                "message", message, "feedback", message, "errors", new JSONArray().put(message));
    }

    private JSONObject me(Request r) {
        return s.userByToken(r.getWrapped("token"));
    }

    private long viewerId(Request r) {
        JSONObject user = me(r);
        return user == null ? Store.GUEST_USER_ID : user.optLong("id");
    }

    private static String param(Request r, String name, String fallback) {
        String value = r.get(name);
        return value == null ? fallback : value;
    }

    private static long longParam(Request r, String name, long fallback) {
        return Store.asLong(r.get(name), fallback);
    }

    private static int page(Request r) {
        return (int) Math.max(1, Store.asLong(r.get("page"), 1));
    }

    private static <T> List<T> pageOf(List<T> all, int page, int size) {
        int from = Math.min(all.size(), (page - 1) * size);
        int to = Math.min(all.size(), from + size);
        return new ArrayList<T>(all.subList(from, to));
    }

    private static final Set<String> STOP_WORDS = new HashSet<String>();

    static {
        Collections.addAll(STOP_WORDS, "de", "del", "la", "el", "los", "las", "en", "y", "a", "con", "para", "un",
                "una", "the", "of", "and", "in", "cerca", "near");
    }

    /** The words of a query, folded (lower case, no accents), without stop words. */
    static List<String> words(String query) {
        List<String> out = new ArrayList<String>();
        if (query == null) {
            return out;
        }
        for (String word : Translator.fold(query).split("[^\\p{L}\\p{N}]+")) {
            if (word.length() > 0 && !STOP_WORDS.contains(word)) {
                out.add(word);
            }
        }
        return out;
    }

    /** Each word appears in the text (also as singular: "restaurantes" finds "restaurante"). */
    static boolean matches(List<String> queryWords, String text) {
        String folded = Translator.fold(text == null ? "" : text);
        for (String word : queryWords) {
            boolean found = folded.contains(word);
            if (!found && word.length() > 4 && word.endsWith("es")) {
                found = folded.contains(word.substring(0, word.length() - 2));
            }
            if (!found && word.length() > 3 && word.endsWith("s")) {
                found = folded.contains(word.substring(0, word.length() - 1));
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    // ================================================================== session and account

    private JSONObject signin(Request r) {
        String email = r.get("session[email]");
        String password = r.get("session[password]");
        JSONObject user = s.userByField("email", email);
        if (user == null || password == null || !password.equals(user.optString("password"))) {
            return error("Correo o contraseña incorrectos");
        }
        noteLocation(user, r);
        return s.sessionReply(user, s.issueToken(user));
    }

    private JSONObject signinDigits(Request r) {
        String phone = param(r, "password", "");
        String uid = r.get("uid");
        JSONObject user = s.userByPhone(phone);
        if (user == null && uid != null && uid.length() > 0) {
            user = s.userByField("digits_uid", uid);
        }
        boolean signup = false;
        if (user == null) {
            if (Store.digits(phone).length() < 7 && (uid == null || uid.length() == 0)) {
                return error("Se necesita un número de teléfono");
            }
            String name = param(r, "name", "");
            user = s.newUser(name.length() > 0 ? name : "Usuario " + Store.digits(phone), r.get("email"), "", phone);
            signup = true;
        }
        if (uid != null && uid.length() > 0) {
            put(user, "digits_uid", uid);
        }
        if (user.optString("email").length() == 0 && r.get("email") != null) {
            put(user, "email", r.get("email"));
        }
        if (user.optString("profile_photo").length() == 0 && r.get("image") != null) {
            put(user, "profile_photo", r.get("image"));
        }
        noteLocation(user, r);
        JSONObject reply = s.sessionReply(user, s.issueToken(user));
        put(reply, "signup", signup);
        return reply;
    }

    private JSONObject signinFacebook(Request r) {
        String uid = r.get("uid");
        JSONObject user = s.userByField("facebook_uid", uid);
        if (user == null) {
            user = s.userByField("email", r.get("email"));
        }
        if (user == null) {
            if (uid == null || uid.length() == 0) {
                return error("Falta la cuenta de Facebook");
            }
            user = s.newUser(param(r, "name", "Usuario"), r.get("email"), "", "");
            put(user, "profile_photo", param(r, "image", ""));
        }
        put(user, "facebook_uid", uid);
        noteLocation(user, r);
        return s.sessionReply(user, s.issueToken(user));
    }

    private JSONObject usersNew(Request r) {
        String name = param(r, "name", "").trim();
        String email = param(r, "email", "").trim();
        String password = param(r, "password", "");
        String phone = param(r, "phone_number", "").trim();
        if (name.length() == 0) {
            return error("Escribe tu nombre");
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return error("El correo no es válido");
        }
        if (s.userByField("email", email) != null) {
            return error("Ya existe una cuenta con ese correo");
        }
        if (password.length() < 6) {
            return error("La contraseña debe tener al menos 6 caracteres");
        }
        JSONObject user = s.newUser(name, email, password, phone);
        put(user, "bio", param(r, "bio", ""));
        return s.sessionReply(user, s.issueToken(user));
    }

    private JSONObject signOut(Request r) {
        String token = r.get("token");
        if (token != null && s.tokens.remove(token) != null) {
            return obj("result", "OK");
        }
        return error("La sesión no existe");
    }

    private JSONObject usersUpdate(Request r) {
        JSONObject user = me(r);
        if (user == null) {
            return error("Inicia sesión");
        }
        JSONArray errors = new JSONArray();
        String[][] fields = {{"bio", "bio"}, {"birthdate", "birthdate"}, {"instagram_id", "instagram_id"},
                {"snapchat_id", "snapchat_id"}, {"comment_email_setting", "settings_comment_email_notifications"},
                {"like_email_setting", "settings_like_email_notifications"}};
        for (String[] field : fields) {
            if (r.has(field[0])) {
                put(user, field[1], r.get(field[0]));
            }
        }
        String name = r.get("name") != null ? r.get("name") : r.get("username");
        if (name != null) {
            if (name.trim().length() == 0) {
                errors.put("El nombre no puede quedar vacío");
            } else {
                put(user, "name", name.trim());
                put(user, "username", name.trim());
            }
        }
        if (r.has("phone")) {
            String phone = r.get("phone");
            JSONObject other = s.userByPhone(phone);
            if (other != null && other.optLong("id") != user.optLong("id")) {
                errors.put("Ese teléfono ya pertenece a otra cuenta");
            } else {
                put(user, "phone", phone);
            }
        }
        return obj("result", "OK", "user", userJson(user), "errors", errors);
    }

    private JSONObject userJson(JSONObject user) {
        return obj("id", user.optLong("id"), "name", user.optString("name"), "username", user.optString("username"),
                "bio", user.optString("bio", ""), "phone", user.optString("phone", ""),
                "birthdate", user.optString("birthdate", ""), "instagram_id", user.optString("instagram_id", ""),
                "snapchat_id", user.optString("snapchat_id", ""), "img_url", user.optString("profile_photo", ""),
                "profile_photo", user.optString("profile_photo", ""), "email", user.optString("email", ""),
                "settings_comment_email_notifications", (int) Store.asLong(user.opt("settings_comment_email_notifications"), 1),
                "settings_like_email_notifications", (int) Store.asLong(user.opt("settings_like_email_notifications"), 1));
    }

    private JSONObject usersShow(Request r) {
        JSONObject viewer = me(r);
        long viewerId = viewer == null ? Store.GUEST_USER_ID : viewer.optLong("id");
        long otherId = longParam(r, "other_user_id", viewerId);
        JSONObject user = s.users.get(otherId);
        if (user == null) {
            return error("El usuario no existe");
        }
        int limit = (int) Math.max(1, longParam(r, "query_limit", 20));
        int offset = (int) Math.max(0, longParam(r, "query_offset", 0));

        List<JSONObject> userPhotos = new ArrayList<JSONObject>();
        for (JSONObject photo : s.photos.values()) {
            String type = photo.optString("input_type");
            if (photo.optLong("user_id", -1) == otherId && !photo.optBoolean("deleted") && !"ci".equals(type) && !"pr".equals(type)) {
                userPhotos.add(photo);
            }
        }
        Store.newestFirst(userPhotos);
        List<JSONObject> userBusinesses = new ArrayList<JSONObject>();
        for (JSONObject business : s.businesses.values()) {
            if (business.optLong("created_by_user_id", -1) == otherId || business.optLong("owner_user_id", -1) == otherId) {
                userBusinesses.add(business);
            }
        }
        List<JSONObject> userRatings = new ArrayList<JSONObject>();
        for (JSONObject rating : s.ratings.values()) {
            if (rating.optLong("user_id", -1) == otherId) {
                userRatings.add(rating);
            }
        }
        Store.newestFirst(userRatings);

        JSONArray photoArray = new JSONArray();
        for (JSONObject photo : slice(userPhotos, offset, limit)) {
            photoArray.put(s.photoView(photo, viewerId));
        }
        JSONArray businessArray = new JSONArray();
        for (JSONObject business : slice(userBusinesses, offset, limit)) {
            businessArray.put(s.businessView(business, viewerId));
        }
        JSONArray ratingArray = new JSONArray();
        for (JSONObject rating : slice(userRatings, offset, limit)) {
            ratingArray.put(s.ratingView(rating, viewerId));
        }
        return obj("result", "OK", "photos", photoArray, "businesses", businessArray, "ratings", ratingArray,
                "photos_total", String.valueOf(userPhotos.size()), "businesses_total", String.valueOf(userBusinesses.size()),
                "ratings_total", String.valueOf(userRatings.size()),
                "saved_deals", dealListsOf(otherId), "redeemed_deals", redemptionsOf(otherId),
                "user", userJson(user));
    }

    private static <T> List<T> slice(List<T> all, int offset, int limit) {
        int from = Math.min(all.size(), offset);
        int to = Math.min(all.size(), from + limit);
        return new ArrayList<T>(all.subList(from, to));
    }

    private JSONObject usersLocation(Request r) {
        String others = param(r, "other_user_id", "");
        JSONObject hash = new JSONObject();
        JSONObject single = null;
        for (String each : others.split(",")) {
            JSONObject user = s.users.get(Store.asLong(each, -1));
            if (user != null && user.has("lat") && user.has("lng")) {
                JSONObject location = obj("lat", user.optDouble("lat"), "lng", user.optDouble("lng"));
                put(hash, String.valueOf(user.optLong("id")), location);
                single = location;
            }
        }
        if (hash.length() == 0) {
            return error("Sin ubicación conocida");
        }
        if (!others.contains(",") && single != null) {
            return obj("result", "OK", "lat", single.optDouble("lat"), "lng", single.optDouble("lng"));
        }
        return obj("result", "OK", "location_hash", hash);
    }

    private void noteLocation(JSONObject user, Request r) {
        String lat = r.get("lat");
        String lng = r.get("lng");
        if (lat != null && lng != null) {
            double la = Store.asDouble(lat, Double.NaN);
            double lo = Store.asDouble(lng, Double.NaN);
            if (!Double.isNaN(la) && !Double.isNaN(lo)) {
                put(user, "lat", la);
                put(user, "lng", lo);
            }
        }
    }

    private JSONObject addSocialNetworks(Request r) {
        JSONObject user = me(r);
        if (user == null) {
            return error("Inicia sesión");
        }
        if (r.has("instagram_id")) {
            put(user, "instagram_id", r.get("instagram_id"));
        }
        if (r.has("snapchat_id")) {
            put(user, "snapchat_id", r.get("snapchat_id"));
        }
        return obj("success", true, "message", "Redes sociales guardadas");
    }

    /** The seed's config may list blocked app versions; those are told to log out and upgrade. */
    private JSONObject upgradeUrl(Request r) {
        JSONObject reply = obj("url", s.mBaseUrl + "/downloads/android-beta");
        addVersionAction(reply, r.get("ver"));
        return reply;
    }

    private void addVersionAction(JSONObject reply, String version) {
        if (version != null && s.blockedVersions.contains(version)) {
            put(reply, "appaction", "logout");
            put(reply, "description", "Esta versión ya no funciona. Actualiza la app para seguir.");
        }
    }

    private JSONObject checkin(Request r) {
        JSONObject user = me(r);
        if (user == null) {
            return error("La sesión no es válida");
        }
        noteLocation(user, r);
        if (r.has("photo_journals") || r.has("pubnub_journals")) {
            s.reports.add(obj("kind", "checkin", "user_id", user.optLong("id"),
                    "photo_journals", param(r, "photo_journals", ""), "pubnub_journals", param(r, "pubnub_journals", ""),
                    "at", Store.now()));
        }
        JSONObject reply = obj("result", "OK", "timestamp", String.valueOf(System.currentTimeMillis() / 1000L));
        addVersionAction(reply, r.get("ver"));
        return reply;
    }

    // ================================================================== businesses

    private String businessText(JSONObject business) {
        StringBuilder text = new StringBuilder();
        String[] keys = {"name", "category_string", "raw_tags", "subcategory", "description", "address1", "city",
                "borough", "state"};
        for (String key : keys) {
            text.append(business.optString(key, "")).append(' ');
        }
        JSONArray categories = business.optJSONArray("categories");
        if (categories != null) {
            for (int i = 0; i < categories.length(); i++) {
                text.append(categories.optString(i)).append(' ');
            }
        }
        return text.toString();
    }

    private JSONObject searchBusinesses(Request r) {
        long started = System.nanoTime();
        final long viewerId = viewerId(r);
        List<String> queryWords = new ArrayList<String>();
        for (String keyword : r.getAll("keywords[]")) {
            queryWords.addAll(words(keyword));
        }
        final double lat = Store.asDouble(r.get("lat"), Double.NaN);
        final double lng = Store.asDouble(r.get("lng"), Double.NaN);
        int limit = (int) Math.max(1, longParam(r, "numresults", 10));
        String sort = param(r, "sortby", "bestmatch");

        List<JSONObject> found = new ArrayList<JSONObject>();
        if (!queryWords.isEmpty()) {
            for (JSONObject business : s.businesses.values()) {
                if (business.optLong("id") != Store.CONCIERGE_BUSINESS_ID && matches(queryWords, businessText(business))) {
                    found.add(business);
                }
            }
        }
        final List<String> nameWords = queryWords;
        Comparator<JSONObject> byDistance = new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Double.compare(distance(a, lat, lng), distance(b, lat, lng));
            }
        };
        if ("distance".equalsIgnoreCase(sort)) {
            Collections.sort(found, byDistance);
        } else if ("rating".equalsIgnoreCase(sort) || "rating_average".equalsIgnoreCase(sort)) {
            Collections.sort(found, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    return Double.compare(s.ratingAverage(s.ratingsOf("Business", b.optLong("id"))),
                            s.ratingAverage(s.ratingsOf("Business", a.optLong("id"))));
                }
            });
        } else {
            // best match: the query in the name first, then featured, then nearer
            final Comparator<JSONObject> distance = byDistance;
            Collections.sort(found, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    boolean na = matches(nameWords, a.optString("name"));
                    boolean nb = matches(nameWords, b.optString("name"));
                    if (na != nb) {
                        return na ? -1 : 1;
                    }
                    boolean fa = a.optBoolean("featured");
                    boolean fb = b.optBoolean("featured");
                    if (fa != fb) {
                        return fa ? -1 : 1;
                    }
                    return distance.compare(a, b);
                }
            });
        }
        JSONArray out = new JSONArray();
        for (JSONObject business : slice(found, 0, limit)) {
            out.put(s.businessView(business, viewerId));
        }
        double seconds = (System.nanoTime() - started) / 1e9;
        return obj("result", "OK", "businesses", out, "total_count", String.valueOf(found.size()),
                "search_time", String.format(Locale.US, "%.4f", seconds));
    }

    private static double distance(JSONObject business, double lat, double lng) {
        if (Double.isNaN(lat) || Double.isNaN(lng)) {
            return 0;
        }
        return Store.distanceKm(lat, lng, Store.asDouble(business.opt("latitude"), 0), Store.asDouble(business.opt("longitude"), 0));
    }

    private JSONObject businessDetail(Request r, long id) {
        JSONObject business = s.businesses.get(id);
        if (business == null) {
            return obj("success", "false", "message", "El negocio no existe");
        }
        return obj("success", "true", "business", s.businessView(business, viewerId(r)));
    }

    private JSONObject businessClaim(Request r) {
        JSONObject user = me(r);
        if (user == null) {
            return error("Inicia sesión para reclamar un negocio");
        }
        JSONObject business = s.businesses.get(longParam(r, "business_id", -1));
        if (business == null) {
            return error("El negocio no existe");
        }
        long owner = business.optLong("owner_user_id", 0);
        if (owner != 0 && owner != user.optLong("id")) {
            return error("Este negocio ya tiene dueño");
        }
        put(business, "owner_user_id", user.optLong("id"));
        put(business, "updated_at", Store.now());
        return obj("result", "OK", "description", "Ahora administras " + business.optString("name"));
    }

    private JSONObject businessCreate(Request r) throws JSONException {
        JSONObject user = me(r);
        if (user == null) {
            return obj("success", "false", "feedback", "Inicia sesión para agregar un negocio");
        }
        String name = param(r, "name", "").trim();
        String address = param(r, "address1", "").trim();
        double lat = Store.asDouble(r.get("lat"), Double.NaN);
        double lng = Store.asDouble(r.get("lng"), Double.NaN);
        if (name.length() == 0) {
            return obj("success", "false", "feedback", "Escribe el nombre del negocio");
        }
        if (address.length() == 0 || Double.isNaN(lat) || Double.isNaN(lng)) {
            return obj("success", "false", "feedback", "Falta la dirección del negocio");
        }
        for (JSONObject business : s.businesses.values()) {
            if (business.optString("name").equalsIgnoreCase(name) && business.optString("address1").equalsIgnoreCase(address)) {
                return obj("success", "false", "feedback", "Ese negocio ya existe");
            }
        }
        long id = s.nextId();
        JSONArray categories = new JSONArray();
        String categoryText = param(r, "categories_v2", "");
        List<String> names = new ArrayList<String>();
        for (String category : categoryText.split("\\$")) {
            if (category.trim().length() > 0) {
                categories.put(category.trim());
                names.add(category.trim());
            }
        }
        JSONObject business = obj("id", id, "name", name, "address1", address, "address2", param(r, "address2", ""),
                "city", param(r, "city", ""), "state", param(r, "state", ""), "country", param(r, "country", ""),
                "phone1", param(r, "phone1", ""), "latitude", lat, "longitude", lng,
                "description", param(r, "long_description", ""), "hours", param(r, "hours", ""),
                "categories", categories, "category_string", join(names, ", "),
                "created_by_user_id", user.optLong("id"), "featured", false, "public_lobby", true);
        s.addBusiness(business);
        return obj("success", "true", "business", s.businessView(business, user.optLong("id")));
    }

    private static String join(List<String> parts, String separator) {
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (out.length() > 0) {
                out.append(separator);
            }
            out.append(part);
        }
        return out.toString();
    }

    private JSONObject listView(JSONObject list, long viewerId) {
        JSONArray businessArray = new JSONArray();
        for (Long businessId : Store.ids(list.optJSONArray("business_ids"))) {
            JSONObject business = s.businesses.get(businessId);
            if (business != null) {
                businessArray.put(obj("biz_v2", s.businessView(business, viewerId)));
            }
        }
        JSONObject creator = s.users.get(list.optLong("owner_id", -1));
        JSONObject view = obj("id", list.optLong("id"), "name", list.optString("name"), "businesses", businessArray,
                "creator_user_id", String.valueOf(list.optLong("owner_id")),
                "creator_user_name", creator == null ? "" : creator.optString("name"),
                "creator_user_profile", creator == null || creator.optString("profile_photo", "").length() == 0
                        ? JSONObject.NULL : creator.optString("profile_photo"),
                "followers_count", list.optJSONArray("follower_ids") == null ? 0 : list.optJSONArray("follower_ids").length(),
                "curated", list.optBoolean("curated"));
        if (list.has("description")) {
            put(view, "description", list.optString("description"));
        }
        return view;
    }

    private JSONObject curatedLists(Request r) {
        long viewerId = viewerId(r);
        JSONArray out = new JSONArray();
        for (JSONObject list : s.lists.values()) {
            if (list.optBoolean("curated")) {
                out.put(listView(list, viewerId));
            }
        }
        return obj("result", "OK", "lists", out);
    }

    private JSONArray favoritesOf(long userId) {
        JSONArray out = new JSONArray();
        for (JSONObject list : s.lists.values()) {
            if (!list.optBoolean("curated") && list.optLong("owner_id") == userId) {
                out.put(listView(list, userId));
            }
        }
        return out;
    }

    private JSONObject favoriteList(Request r, String action) throws JSONException {
        JSONObject user = me(r);
        if (user == null) {
            return error("Inicia sesión para usar tus listas");
        }
        long userId = user.optLong("id");
        if (action.equals("get")) {
            JSONArray followed = new JSONArray();
            for (JSONObject list : s.lists.values()) {
                if (Store.arrayContains(list.optJSONArray("follower_ids"), userId)) {
                    followed.put(listView(list, userId));
                }
            }
            return obj("result", "OK", "favorites", favoritesOf(userId), "followed", followed);
        }
        if (action.equals("create")) {
            String name = param(r, "name", "").trim();
            if (name.length() == 0) {
                return error("Escribe un nombre para la lista");
            }
            long id = s.nextId();
            s.lists.put(id, obj("id", id, "name", name, "owner_id", userId, "curated", false,
                    "business_ids", new JSONArray(), "follower_ids", new JSONArray(), "created_at", Store.now()));
            return obj("result", "OK", "new_favorite_list_id", String.valueOf(id), "favorites_list", favoritesOf(userId));
        }
        JSONObject list = s.lists.get(longParam(r, "list_id", -1));
        if (list == null) {
            return error("La lista no existe");
        }
        boolean own = list.optLong("owner_id") == userId && !list.optBoolean("curated");
        if (action.equals("follow") || action.equals("unfollow")) {
            JSONArray followers = list.optJSONArray("follower_ids");
            boolean following = Store.arrayContains(followers, userId);
            if (action.equals("follow")) {
                if (own || following) {
                    return obj("result", "already_following", "description", own ? "Es tu propia lista" : "Ya sigues esta lista");
                }
                followers.put(userId);
            } else {
                if (!following) {
                    return error("No sigues esta lista");
                }
                list.put("follower_ids", Store.arrayWithout(followers, userId));
            }
            return obj("result", "OK", "list_id", String.valueOf(list.optLong("id")));
        }
        if (!own) {
            return error("Solo puedes cambiar tus propias listas");
        }
        if (action.equals("delete")) {
            s.lists.remove(list.optLong("id"));
        } else if (action.equals("rename")) {
            String name = param(r, "name", "").trim();
            if (name.length() == 0) {
                return error("Escribe un nombre para la lista");
            }
            list.put("name", name);
        } else if (action.equals("add_biz")) {
            long businessId = longParam(r, "business_id", -1);
            if (!s.businesses.containsKey(businessId)) {
                return error("El negocio no existe");
            }
            if (Store.arrayContains(list.optJSONArray("business_ids"), businessId)) {
                return error("El negocio ya está en esta lista");
            }
            list.getJSONArray("business_ids").put(businessId);
            return obj("result", "OK", "new_favorite", obj("list_id", list.optLong("id"), "business_id", businessId),
                    "favorites_list", favoritesOf(userId));
        } else if (action.equals("remove_biz")) {
            long businessId = longParam(r, "business_id", -1);
            if (!Store.arrayContains(list.optJSONArray("business_ids"), businessId)) {
                return error("El negocio no está en esta lista");
            }
            list.put("business_ids", Store.arrayWithout(list.optJSONArray("business_ids"), businessId));
        } else {
            return error("unknown endpoint: business/favorite_list_" + action);
        }
        return obj("result", "OK", "favorites_list", favoritesOf(userId));
    }

    private JSONObject newBusinessCategories() {
        Set<String> names = new java.util.TreeSet<String>();
        for (JSONObject business : s.businesses.values()) {
            JSONArray categories = business.optJSONArray("categories");
            for (int i = 0; categories != null && i < categories.length(); i++) {
                names.add(categories.optString(i));
            }
        }
        names.addAll(s.extraCategories);
        JSONArray out = new JSONArray();
        for (String name : names) {
            out.put(obj("name", name));
        }
        return obj("result", "OK", "categories", out);
    }

    private JSONObject menuCategories() {
        Map<String, String> images = new LinkedHashMap<String, String>();
        Map<String, double[]> cities = new LinkedHashMap<String, double[]>();
        for (JSONObject business : s.businesses.values()) {
            if (business.optLong("id") == Store.CONCIERGE_BUSINESS_ID) {
                continue;
            }
            JSONArray categories = business.optJSONArray("categories");
            for (int i = 0; categories != null && i < categories.length(); i++) {
                if (!images.containsKey(categories.optString(i))) {
                    images.put(categories.optString(i), s.businessPhoto(business.optLong("id")));
                }
            }
            String city = business.optString("city", "");
            if (city.length() > 0) {
                double[] sum = cities.get(city);
                if (sum == null) {
                    sum = new double[3];
                    cities.put(city, sum);
                }
                sum[0] += Store.asDouble(business.opt("latitude"), 0);
                sum[1] += Store.asDouble(business.opt("longitude"), 0);
                sum[2] += 1;
            }
        }
        JSONArray categories = new JSONArray();
        for (Map.Entry<String, String> entry : images.entrySet()) {
            categories.put(obj("name", entry.getKey(), "search", entry.getKey(), "img", entry.getValue()));
        }
        JSONArray autocomplete = new JSONArray();
        for (Map.Entry<String, double[]> entry : cities.entrySet()) {
            double[] sum = entry.getValue();
            autocomplete.put(obj("city", entry.getKey(), "lat", String.valueOf(sum[0] / sum[2]), "lng", String.valueOf(sum[1] / sum[2])));
        }
        return obj("result", "OK", "categories", categories, "autocomplete", autocomplete);
    }

    private JSONObject productSearch(Request r) {
        List<String> queryWords = words(r.get("query"));
        JSONArray out = new JSONArray();
        for (JSONObject product : s.products.values()) {
            String text = product.optString("title") + " " + product.optString("short_description") + " "
                    + s.businessName(product.optLong("business_id"));
            if (matches(queryWords, text)) {
                out.put(s.productView(product));
            }
        }
        return obj("success", true, "products", out, "total", out.length());
    }

    private JSONObject productDetail(Request r) {
        JSONObject product = s.products.get(longParam(r, "id", -1));
        if (product == null) {
            return error("El producto no existe");
        }
        JSONObject view = s.productView(product);
        List<JSONObject> productRatings = s.ratingsOf("Product", product.optLong("id"));
        put(view, "rating_count", String.valueOf(productRatings.size()));
        put(view, "rating_average", String.valueOf(s.ratingAverage(productRatings)));
        return obj("success", true, "product", view);
    }

    // ================================================================== deals

    private boolean active(JSONObject deal) {
        long end = Store.parseIso(deal.optString("end"));
        return end == 0 || end > System.currentTimeMillis();
    }

    private JSONObject dealDetail(Request r, long id) {
        JSONObject deal = s.deals.get(id);
        if (deal == null) {
            return error("La promoción no existe");
        }
        JSONObject view = s.dealView(deal, false);
        JSONObject user = me(r);
        put(view, "redeemed", user != null && redeemed(user.optLong("id"), id));
        return view;
    }

    private boolean redeemed(long userId, long dealId) {
        for (JSONObject redemption : s.redemptions) {
            if (redemption.optLong("user_id") == userId && redemption.optLong("deal_id") == dealId) {
                return true;
            }
        }
        return false;
    }

    private JSONArray redemptionsOf(long userId) {
        JSONArray out = new JSONArray();
        for (JSONObject redemption : s.redemptions) {
            JSONObject deal = s.deals.get(redemption.optLong("deal_id"));
            if (redemption.optLong("user_id") == userId && deal != null) {
                out.put(obj("deal", s.dealView(deal, false), "redeemed_at", redemption.optString("redeemed_at"),
                        "code", redemption.optString("code")));
            }
        }
        return out;
    }

    private JSONObject dealRedeem(Request r, long id) {
        JSONObject user = me(r);
        if (user == null) {
            return obj("success", "false", "feedback", "Inicia sesión para canjear promociones");
        }
        JSONObject deal = s.deals.get(id);
        if (deal == null) {
            return obj("success", "false", "feedback", "La promoción no existe");
        }
        long userId = user.optLong("id");
        if (!active(deal)) {
            return obj("success", "false", "feedback", "La promoción ya terminó", "redemptions", redemptionsOf(userId));
        }
        if (redeemed(userId, id)) {
            return obj("success", "false", "feedback", "Ya canjeaste esta promoción", "redemptions", redemptionsOf(userId));
        }
        if (deal.has("quantity") && s.remainingQuantity(deal) <= 0) {
            return obj("success", "false", "feedback", "Se agotó esta promoción", "redemptions", redemptionsOf(userId));
        }
        String code = ("MI" + s.newToken().substring(0, 6)).toUpperCase(Locale.ROOT);
        s.redemptions.add(obj("user_id", userId, "deal_id", id, "redeemed_at", Store.now(), "code", code));
        return obj("success", "true", "feedback", "Canjeaste: " + deal.optString("name") + " (código " + code + ")",
                "code", code, "redemptions", redemptionsOf(userId));
    }

    private List<JSONObject> activeDeals() {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject deal : s.deals.values()) {
            if (active(deal)) {
                out.add(deal);
            }
        }
        return Store.newestFirst(out);
    }

    private JSONObject dealsHome(Request r) {
        String type = param(r, "type", "");
        List<JSONObject> found = new ArrayList<JSONObject>();
        List<String> typeWords = words(type);
        for (JSONObject deal : activeDeals()) {
            JSONObject business = s.businesses.get(deal.optLong("business_id"));
            String text = deal.optString("type") + " " + (business == null ? "" : businessText(business));
            if (typeWords.isEmpty() || matches(typeWords, text)) {
                found.add(deal);
            }
        }
        JSONArray collection = new JSONArray();
        for (JSONObject deal : pageOf(found, page(r), PAGE_SIZE)) {
            collection.put(s.dealView(deal, true));
        }
        return obj("success", true, "collection", collection, "total_entries", found.size(), "page", page(r));
    }

    private JSONObject dealSearch(Request r) {
        List<String> queryWords = words(r.get("query"));
        double lat = Store.asDouble(r.get("lat"), Double.NaN);
        double lng = Store.asDouble(r.get("lng"), Double.NaN);
        double radius = Store.asDouble(r.get("radius"), 0);
        JSONArray out = new JSONArray();
        for (JSONObject deal : activeDeals()) {
            JSONObject business = s.businesses.get(deal.optLong("business_id"));
            String text = deal.optString("name") + " " + deal.optString("short_description") + " "
                    + (business == null ? "" : businessText(business));
            if (!matches(queryWords, text)) {
                continue;
            }
            if (radius > 0 && business != null && distance(business, lat, lng) > radius) {
                continue;
            }
            out.put(s.dealView(deal, false));
        }
        return obj("result", "OK", "search_results_v2", out);
    }

    private JSONObject ownDealList(long userId, long listId, boolean create) {
        JSONObject list = s.dealLists.get(listId);
        if (list != null && list.optLong("owner_id") == userId) {
            return list;
        }
        if (listId == -1 || (list == null && create)) {
            for (JSONObject each : s.dealLists.values()) {
                if (each.optLong("owner_id") == userId) {
                    return each;
                }
            }
            if (create) {
                long id = s.nextId();
                list = obj("id", id, "name", "Promociones guardadas", "owner_id", userId, "deal_ids", new JSONArray(),
                        "follower_ids", new JSONArray());
                s.dealLists.put(id, list);
                return list;
            }
        }
        return null;
    }

    /** saved_deals / favorites_list of deals: [{id, name, deals:[{deal:{...}}]}]. */
    private JSONArray dealListsOf(long userId) {
        JSONArray out = new JSONArray();
        for (JSONObject list : s.dealLists.values()) {
            if (list.optLong("owner_id") != userId) {
                continue;
            }
            JSONArray dealArray = new JSONArray();
            for (Long dealId : Store.ids(list.optJSONArray("deal_ids"))) {
                JSONObject deal = s.deals.get(dealId);
                if (deal != null) {
                    dealArray.put(obj("deal", s.dealView(deal, false)));
                }
            }
            out.put(obj("id", String.valueOf(list.optLong("id")), "name", list.optString("name"), "deals", dealArray));
        }
        return out;
    }

    private JSONObject dealList(Request r, String action) throws JSONException {
        JSONObject user = me(r);
        if (user == null) {
            return error("Inicia sesión para guardar promociones");
        }
        long userId = user.optLong("id");
        if (action.equals("get")) {
            return obj("result", "OK", "favorites_list", dealListsOf(userId));
        }
        if (action.equals("create")) {
            String name = param(r, "name", "").trim();
            if (name.length() == 0) {
                return error("Escribe un nombre para la lista");
            }
            long id = s.nextId();
            s.dealLists.put(id, obj("id", id, "name", name, "owner_id", userId, "deal_ids", new JSONArray(),
                    "follower_ids", new JSONArray()));
            return obj("result", "OK", "new_favorite_list_id", String.valueOf(id), "favorites_list", dealListsOf(userId));
        }
        long listId = longParam(r, "list_id", -1);
        if (action.equals("follow") || action.equals("unfollow")) {
            JSONObject list = s.dealLists.get(listId);
            if (list == null) {
                return error("La lista no existe");
            }
            JSONArray followers = list.optJSONArray("follower_ids");
            if (action.equals("follow") && !Store.arrayContains(followers, userId)) {
                followers.put(userId);
            } else if (action.equals("unfollow")) {
                list.put("follower_ids", Store.arrayWithout(followers, userId));
            }
            return obj("result", "OK");
        }
        JSONObject list = ownDealList(userId, listId, action.equals("add_deal"));
        if (list == null) {
            return error("La lista no existe");
        }
        if (action.equals("delete")) {
            s.dealLists.remove(list.optLong("id"));
        } else if (action.equals("rename")) {
            String name = param(r, "name", "").trim();
            if (name.length() == 0) {
                return error("Escribe un nombre para la lista");
            }
            list.put("name", name);
        } else if (action.equals("add_deal")) {
            long dealId = longParam(r, "deal_id", -1);
            if (!s.deals.containsKey(dealId)) {
                return error("La promoción no existe");
            }
            if (Store.arrayContains(list.optJSONArray("deal_ids"), dealId)) {
                return error("Ya guardaste esta promoción");
            }
            list.getJSONArray("deal_ids").put(dealId);
        } else if (action.equals("remove_deal")) {
            long dealId = longParam(r, "deal_id", -1);
            if (!Store.arrayContains(list.optJSONArray("deal_ids"), dealId)) {
                return error("La promoción no está en la lista");
            }
            list.put("deal_ids", Store.arrayWithout(list.optJSONArray("deal_ids"), dealId));
        } else {
            return error("unknown endpoint: deals/favorite_list_" + action);
        }
        return obj("result", "OK", "favorites_list", dealListsOf(userId));
    }

    // ================================================================== events

    private JSONObject eventDetail(Request r) {
        JSONObject event = s.events.get(longParam(r, "id", -1));
        if (event == null) {
            return error("El evento no existe");
        }
        return obj("success", true, "event", s.eventView(event));
    }

    private JSONObject eventSearch(Request r) {
        List<String> queryWords = words(r.get("query"));
        String location = r.get("location");
        // The events list and the discover screen send their position as "lat,lng" ("null,null" when
        // it is unknown), not a place name: that shape names no place to match.
        if (location != null && location.trim().matches("(-?\\d+(\\.\\d+)?|null)\\s*,\\s*(-?\\d+(\\.\\d+)?|null)")) {
            location = null;
        }
        List<String> locationWords = words(location);
        double lat = Store.asDouble(r.get("lat"), Double.NaN);
        double lng = Store.asDouble(r.get("lng"), Double.NaN);
        double radius = Store.asDouble(r.get("radius"), 0);
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject event : s.events.values()) {
            long end = Store.parseIso(event.optString("end"));
            if (end != 0 && end < System.currentTimeMillis()) {
                continue;
            }
            JSONObject business = s.businesses.get(event.optLong("business_id"));
            String text = event.optString("name") + " " + event.optString("short_description") + " "
                    + (business == null ? "" : businessText(business));
            if (!matches(queryWords, text)) {
                continue;
            }
            String place = event.optString("city", "") + " " + (business == null ? "" : business.optString("city") + " "
                    + business.optString("borough") + " " + business.optString("state"));
            if (!locationWords.isEmpty() && !matches(locationWords, place)) {
                continue;
            }
            if (radius > 0 && business != null && distance(business, lat, lng) > radius) {
                continue;
            }
            found.add(event);
        }
        Collections.sort(found, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(Store.parseIso(a.optString("start")), Store.parseIso(b.optString("start")));
            }
        });
        JSONArray out = new JSONArray();
        for (JSONObject event : found) {
            out.put(obj("event", s.eventView(event)));
        }
        return obj("success", true, "search_results", obj("events", out, "total", out.length()));
    }

    private JSONArray eventListsOf(long userId) {
        JSONArray out = new JSONArray();
        for (JSONObject list : s.eventLists.values()) {
            if (list.optLong("owner_id") != userId) {
                continue;
            }
            JSONArray eventArray = new JSONArray();
            for (Long eventId : Store.ids(list.optJSONArray("event_ids"))) {
                JSONObject event = s.events.get(eventId);
                if (event != null) {
                    eventArray.put(obj("event", s.eventView(event)));
                }
            }
            out.put(obj("id", String.valueOf(list.optLong("id")), "name", list.optString("name"), "events", eventArray));
        }
        return out;
    }

    private JSONObject eventList(Request r, String action) throws JSONException {
        JSONObject user = me(r);
        if (user == null) {
            return error("Inicia sesión para guardar eventos");
        }
        long userId = user.optLong("id");
        if (action.equals("get")) {
            return obj("result", "OK", "favorites_list", eventListsOf(userId));
        }
        if (action.equals("create")) {
            long id = s.nextId();
            s.eventLists.put(id, obj("id", id, "name", param(r, "name", "Eventos"), "owner_id", userId,
                    "event_ids", new JSONArray(), "follower_ids", new JSONArray()));
            return obj("result", "OK", "new_favorite_list_id", String.valueOf(id), "favorites_list", eventListsOf(userId));
        }
        long listId = longParam(r, "list_id", -1);
        JSONObject list = s.eventLists.get(listId);
        if (list == null && listId == -1) {
            for (JSONObject each : s.eventLists.values()) {
                if (each.optLong("owner_id") == userId) {
                    list = each;
                    break;
                }
            }
            if (list == null && action.equals("add_event")) {
                long id = s.nextId();
                list = obj("id", id, "name", "Eventos guardados", "owner_id", userId, "event_ids", new JSONArray(),
                        "follower_ids", new JSONArray());
                s.eventLists.put(id, list);
            }
        }
        if (list == null) {
            return error("La lista no existe");
        }
        if (action.equals("follow")) {
            if (!Store.arrayContains(list.optJSONArray("follower_ids"), userId)) {
                list.getJSONArray("follower_ids").put(userId);
            }
            return obj("result", "OK");
        }
        if (action.equals("unfollow")) {
            list.put("follower_ids", Store.arrayWithout(list.optJSONArray("follower_ids"), userId));
            return obj("result", "OK");
        }
        if (list.optLong("owner_id") != userId) {
            return error("Solo puedes cambiar tus propias listas");
        }
        if (action.equals("delete")) {
            s.eventLists.remove(list.optLong("id"));
        } else if (action.equals("rename")) {
            list.put("name", param(r, "name", list.optString("name")));
        } else if (action.equals("add_event")) {
            long eventId = Store.asLong(r.get("event_id") != null ? r.get("event_id") : r.get("deal_id"), -1);
            if (!s.events.containsKey(eventId)) {
                return error("El evento no existe");
            }
            if (!Store.arrayContains(list.optJSONArray("event_ids"), eventId)) {
                list.getJSONArray("event_ids").put(eventId);
            }
        } else if (action.equals("remove_event")) {
            long eventId = Store.asLong(r.get("event_id") != null ? r.get("event_id") : r.get("deal_id"), -1);
            list.put("event_ids", Store.arrayWithout(list.optJSONArray("event_ids"), eventId));
        } else {
            return error("unknown endpoint: events/favorite_list_" + action);
        }
        return obj("result", "OK", "favorites_list", eventListsOf(userId));
    }

    // ================================================================== experiences

    private JSONArray experienceCategories() {
        JSONArray out = new JSONArray();
        for (JSONObject category : s.experienceCategories) {
            out.put(category);
        }
        return out;
    }

    private boolean inCategory(JSONObject experience, String category) {
        if (category == null || category.length() == 0) {
            return true;
        }
        long categoryId = Store.asLong(category, Long.MIN_VALUE);
        JSONArray categories = experience.optJSONArray("categories");
        for (int i = 0; categories != null && i < categories.length(); i++) {
            if (categories.optLong(i) == categoryId) {
                return true;
            }
        }
        if (category.equalsIgnoreCase(experience.optString("experience_type"))) {
            return true;
        }
        for (JSONObject each : s.experienceCategories) {
            if (each.optString("name").equalsIgnoreCase(category) && categories != null) {
                for (int i = 0; i < categories.length(); i++) {
                    if (categories.optLong(i) == each.optLong("id")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private JSONObject experienceList(Request r) {
        String type = param(r, "type", "");
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject experience : s.experiences.values()) {
            if (inCategory(experience, type)) {
                found.add(experience);
            }
        }
        JSONArray collection = new JSONArray();
        for (JSONObject experience : pageOf(found, page(r), PAGE_SIZE)) {
            collection.put(s.experienceView(experience));
        }
        return obj("success", true, "total_entries", found.size(), "collection", collection,
                "categories", experienceCategories(), "page", page(r));
    }

    private JSONObject experienceSearch(Request r) {
        List<String> queryWords = words(r.get("b"));
        String category = param(r, "category_id", "");
        final String orderBy = param(r, "order_by", "");
        final boolean descending = "desc".equalsIgnoreCase(param(r, "order", "asc"));
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject experience : s.experiences.values()) {
            String text = experience.optString("title") + " " + experience.optString("sub_title") + " "
                    + experience.optString("activity_description") + " " + experience.optString("city");
            if (matches(queryWords, text) && inCategory(experience, category)) {
                found.add(experience);
            }
        }
        if (orderBy.length() > 0) {
            Collections.sort(found, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    int result;
                    if ("price".equals(orderBy)) {
                        result = Double.compare(a.optDouble("price", 0), b.optDouble("price", 0));
                    } else {
                        result = a.optString(orderBy, a.optString("title")).compareToIgnoreCase(b.optString(orderBy, b.optString("title")));
                    }
                    return descending ? -result : result;
                }
            });
        }
        JSONArray out = new JSONArray();
        for (JSONObject experience : pageOf(found, page(r), PAGE_SIZE)) {
            out.put(s.experienceView(experience));
        }
        return obj("experiences", out, "total", found.size());
    }

    private JSONObject experienceBySlug(String slug) {
        String wanted = slug.replaceAll("^/+|/+$", "");
        for (JSONObject experience : s.experiences.values()) {
            if (wanted.equalsIgnoreCase(experience.optString("slug")) || wanted.equals(String.valueOf(experience.optLong("id")))) {
                return experience;
            }
        }
        return null;
    }

    private JSONObject experienceDetail(Request r, JSONObject experience) {
        if (experience == null) {
            return obj("status", false, "message", "La experiencia no existe");
        }
        long id = experience.optLong("id");
        long viewerId = viewerId(r);
        List<JSONObject> experienceReviews = s.reviewsOf("Experience", id);
        JSONObject reply = obj("status", true, "result", s.experienceView(experience),
                "reviews_count", experienceReviews.size(), "likes", s.likePercentage("Experience", id));
        if (!experienceReviews.isEmpty()) {
            put(reply, "first_review", s.reviewView(experienceReviews.get(0), viewerId));
        }
        return reply;
    }

    private JSONObject experiencePhotos(Request r, long id) {
        if (!s.experiences.containsKey(id)) {
            return obj("status", false, "message", "La experiencia no existe");
        }
        long viewerId = viewerId(r);
        JSONArray collection = new JSONArray();
        for (JSONObject photo : Store.newestFirst(s.photosOfExperience(id))) {
            JSONObject owner = s.users.get(photo.optLong("user_id", -1));
            long photoId = photo.optLong("id");
            collection.put(obj("id", photoId, "review", s.photoUrl(photo), "created_at", photo.optString("created_at"),
                    "likes_count", s.likeCount("Photo", photoId),
                    "poster", obj("id", photo.optLong("user_id"), "name", owner == null ? "" : owner.optString("name")),
                    "status", s.liked("Photo", photoId, viewerId) ? 1 : 0));
        }
        return obj("status", true, "collection", collection, "count", collection.length());
    }

    // ================================================================== reviews, ratings, likes

    private JSONObject reviewList(Request r) {
        long id = longParam(r, "reviewable_id", -1);
        String type = param(r, "reviewable_type", "Experience");
        long viewerId = viewerId(r);
        List<JSONObject> found = s.reviewsOf(type, id);
        if ("1".equals(r.get("order"))) {
            Collections.reverse(found);
        }
        JSONArray collection = new JSONArray();
        for (JSONObject review : pageOf(found, page(r), PAGE_SIZE)) {
            collection.put(s.reviewView(review, viewerId));
        }
        return obj("status", true, "collection", collection, "count", found.size());
    }

    private JSONObject reviewCreate(Request r) {
        JSONObject user = me(r);
        if (user == null) {
            return error("Inicia sesión para escribir una reseña");
        }
        String text = param(r, "review[review]", "").trim();
        long id = longParam(r, "review[reviewable_id]", -1);
        String type = param(r, "review[reviewable_type]", "Experience");
        if (text.length() == 0) {
            return error("Escribe tu reseña");
        }
        if ("Experience".equalsIgnoreCase(type) && !s.experiences.containsKey(id)) {
            return error("La experiencia no existe");
        }
        long reviewId = s.nextId();
        s.reviews.put(reviewId, obj("id", reviewId, "user_id", user.optLong("id"), "reviewable_id", id,
                "reviewable_type", type, "review", text, "created_at", Store.now()));
        String like = r.get("review[likes_attributes][value]");
        if (like != null && like.length() > 0) {
            s.likesOf(type, id).put(user.optLong("id"), (int) Store.asLong(like, 1) > 0 ? 1 : 0);
        }
        return obj("status", true, "message", "Gracias por tu reseña", "id", reviewId);
    }

    private JSONObject likeCreate(Request r) {
        JSONObject user = me(r);
        if (user == null) {
            return error("Inicia sesión para dar me gusta");
        }
        long id = longParam(r, "like[likeable_id]", -1);
        String type = param(r, "like[likeable_type]", "");
        if (id < 0 || type.length() == 0) {
            return error("Falta qué te gusta");
        }
        int value = (int) Store.asLong(r.get("like[value]"), 1);
        s.likesOf(type, id).put(user.optLong("id"), value > 0 ? 1 : 0);
        return obj("status", true, "message", value > 0 ? "Te gusta" : "Ya no te gusta", "likes", s.likeCount(type, id));
    }

    private JSONObject likeToggle(Request r) {
        JSONObject user = me(r);
        if (user == null) {
            return obj("success", "false", "message", "Inicia sesión para dar me gusta");
        }
        long id = longParam(r, "likeable_id", -1);
        String type = param(r, "likeable_type", "");
        if (id < 0 || type.length() == 0) {
            return obj("success", "false", "message", "Falta qué te gusta");
        }
        Map<Long, Integer> map = s.likesOf(type, id);
        long userId = user.optLong("id");
        boolean liked = s.liked(type, id, userId);
        if (liked) {
            map.remove(userId);
        } else {
            map.put(userId, 1);
        }
        return obj("success", "true", "likes", String.valueOf(s.likeCount(type, id)), "liked", !liked);
    }

    private JSONObject ratingSet(Request r) {
        JSONObject user = me(r);
        if (user == null) {
            return error("Inicia sesión para calificar");
        }
        long id = longParam(r, "id", -1);
        String type = param(r, "type", "Business");
        int score = (int) Store.asLong(r.get("r_value"), -1);
        if (score < 1 || score > 5) {
            return error("La calificación va de 1 a 5");
        }
        boolean product = "Product".equalsIgnoreCase(type);
        if (product ? !s.products.containsKey(id) : !s.businesses.containsKey(id)) {
            return error("No existe lo que quieres calificar");
        }
        JSONObject rating = null;
        for (JSONObject each : s.ratings.values()) {
            if (each.optLong("user_id") == user.optLong("id") && each.optLong("scoreable_id") == id
                    && type.equalsIgnoreCase(each.optString("scoreable_type"))) {
                rating = each;
            }
        }
        if (rating == null) {
            long ratingId = s.nextId();
            rating = obj("id", ratingId, "uuid", Store.uuid(), "user_id", user.optLong("id"), "scoreable_id", id,
                    "scoreable_type", product ? "Product" : "Business", "created_at", Store.now());
            s.ratings.put(ratingId, rating);
        }
        put(rating, "score", score);
        put(rating, "review_text", param(r, "r_text", ""));
        put(rating, "updated_at", Store.now());
        // the app keeps rating_saved as one of the business's ratings[] (its feed reads uuid, review_id...)
        return obj("result", "OK", "rating_saved", s.ratingView(rating, user.optLong("id")));
    }

    private JSONObject ratingDetail(Request r, long id) {
        JSONObject rating = s.ratings.get(id);
        if (rating == null) {
            return error("La reseña no existe");
        }
        long viewerId = viewerId(r);
        JSONObject author = s.users.get(rating.optLong("user_id"));
        return obj("rating", s.ratingView(rating, viewerId),
                "user", author == null ? obj("name", "", "img_url", "") : s.userSummary(author),
                "scoreable", s.scoreableView(rating, viewerId));
    }

    private JSONObject flag(Request r, String kind) {
        JSONObject user = me(r);
        if (user == null) {
            return obj("success", "false", "message", "Inicia sesión para reportar");
        }
        String id = param(r, "id", "");
        boolean known;
        long numericId = Store.asLong(id, -1);
        if (kind.equals("business")) known = s.businesses.containsKey(numericId);
        else if (kind.equals("photos")) known = s.photos.containsKey(numericId);
        else if (kind.equals("ratings")) known = s.ratings.containsKey(numericId);
        else if (kind.equals("chat_messages")) known = s.messages.containsKey(numericId) || messageByUuid(id) != null;
        else if (kind.equals("events")) known = s.events.containsKey(numericId);
        else if (kind.equals("deals")) known = s.deals.containsKey(numericId);
        else if (kind.equals("experience")) known = s.experiences.containsKey(numericId);
        else known = false;
        if (!known) {
            return obj("success", "false", "message", "No encontramos lo que quieres reportar");
        }
        s.flags.add(obj("kind", kind, "id", id, "user_id", user.optLong("id"), "at", Store.now()));
        return obj("success", "OK", "message", "Gracias, lo revisaremos");
    }

    // ================================================================== photos

    private JSONObject photoUpload(Request r, long experienceId) {
        JSONObject user = s.userByToken(r.getWrapped("token"));
        Request.Upload upload = r.upload();
        String localFilename = r.getWrapped("local_filename");
        if (localFilename == null) {
            localFilename = r.getWrapped("filename");
        }
        if (user == null) {
            return obj("result", "error", "status", false, "message", "Inicia sesión para subir fotos",
                    "local_filename", localFilename == null ? "" : localFilename);
        }
        if (upload == null || upload.bytes.length == 0) {
            return obj("result", "error", "status", false, "message", "Falta la imagen",
                    "local_filename", localFilename == null ? "" : localFilename);
        }
        String inputType = experienceId >= 0 ? "ex" : param(r, "photo[input_type]", param(r, "input_type", "jp"));
        String uuid = r.getWrapped("uuid");
        // the same upload sent twice (a retry) gives the same photo
        if (uuid != null) {
            for (JSONObject photo : s.photos.values()) {
                if (uuid.equals(photo.optString("uuid")) && photo.optLong("user_id") == user.optLong("id")) {
                    return uploadReply(photo, localFilename, r);
                }
            }
        }
        long id = s.nextId();
        String extension = extension(upload);
        String path = "u/" + id + "." + extension;
        s.images.put(path, upload.bytes);
        s.imageTypes.put(path, upload.contentType != null && upload.contentType.startsWith("image/")
                ? upload.contentType : ("png".equals(extension) ? "image/png" : "image/jpeg"));
        JSONObject photo = obj("id", id, "uuid", uuid == null ? Store.uuid() : uuid, "user_id", user.optLong("id"),
                "input_type", inputType, "img_url", s.imageUrl(path), "created_at", Store.now(),
                "title", param(r, "photo[title]", ""), "description", param(r, "photo[description]", ""),
                "lat", param(r, "photo[lat]", ""), "lng", param(r, "photo[lng]", ""), "bytes", upload.bytes.length);
        long businessId = Store.asLong(r.getWrapped("associated_business_id"), -1);
        // an experience photo sent to photos/upload names its experience in associated_business_id
        if (experienceId < 0 && "ex".equals(inputType) && s.experiences.containsKey(businessId)) {
            experienceId = businessId;
        }
        if (experienceId >= 0) {
            put(photo, "experience_id", experienceId);
        } else if (businessId >= 0 && s.businesses.containsKey(businessId) && !"ci".equals(inputType) && !"pr".equals(inputType)) {
            put(photo, "business_id", businessId);
        }
        String chatStreamId = r.getWrapped("chat_stream_id");
        if (chatStreamId != null) {
            put(photo, "chat_stream_id", chatStreamId);
        }
        s.photos.put(id, photo);
        if ("pr".equals(inputType)) {
            put(user, "profile_photo", s.photoUrl(photo));
        }
        return uploadReply(photo, localFilename, r);
    }

    private JSONObject uploadReply(JSONObject photo, String localFilename, Request r) {
        JSONObject reply = obj("result", "OK", "status", true, "local_filename", localFilename == null ? "" : localFilename,
                "photo_id", String.valueOf(photo.optLong("id")), "img_link", s.photoUrl(photo),
                "input_type", photo.optString("input_type"), "uuid", photo.optString("uuid"));
        String localMessageId = r.getWrapped("local_msg_id");
        if (localMessageId != null) {
            put(reply, "local_msg_id", localMessageId);
        }
        String businessParam = r.getWrapped("associated_business_id");
        if (businessParam != null) {
            put(reply, "associated_business_id", businessParam);
        }
        if (photo.has("business_id")) {
            long businessId = photo.optLong("business_id");
            JSONArray businessPhotos = new JSONArray();
            for (JSONObject each : s.photosOfBusiness(businessId)) {
                businessPhotos.put(s.photoView(each, photo.optLong("user_id")));
            }
            put(reply, "business_update", obj("id", String.valueOf(businessId), "photos", businessPhotos));
        }
        return reply;
    }

    private static String extension(Request.Upload upload) {
        String name = upload.filename == null ? "" : upload.filename.toLowerCase(Locale.ROOT);
        if (name.endsWith(".png") || (upload.contentType != null && upload.contentType.contains("png"))) {
            return "png";
        }
        if (upload.bytes.length > 4 && (upload.bytes[0] & 0xff) == 0x89 && upload.bytes[1] == 'P') {
            return "png";
        }
        return "jpg";
    }

    private JSONObject photoDetail(Request r, long id) {
        JSONObject photo = s.photos.get(id);
        if (photo == null || photo.optBoolean("deleted")) {
            return obj("success", "false", "message", "La foto no existe");
        }
        JSONObject reply = obj("success", "true", "photo", s.photoView(photo, viewerId(r)));
        JSONObject business = s.businesses.get(photo.optLong("business_id", -1));
        if (business != null) {
            put(reply, "owner_submitted", business.optLong("owner_user_id", 0) == photo.optLong("user_id", -2) ? "true" : "false");
            put(reply, "imageable", obj("id", String.valueOf(business.optLong("id")), "name", business.optString("name"),
                    "address1", business.optString("address1"), "type", "Business"));
        } else {
            put(reply, "owner_submitted", "false");
        }
        return reply;
    }

    private JSONObject photoDestroy(Request r) {
        JSONObject user = me(r);
        JSONObject photo = s.photos.get(longParam(r, "id", -1));
        if (user == null || photo == null || photo.optBoolean("deleted")) {
            return obj("success", "false", "message", "No encontramos esa foto");
        }
        if (photo.optLong("user_id", -1) != user.optLong("id")) {
            return obj("success", "false", "message", "Solo puedes borrar tus propias fotos");
        }
        put(photo, "deleted", true);
        return obj("success", "true", "message", "Foto borrada");
    }

    private JSONObject photoUpdateText(Request r) {
        JSONObject user = me(r);
        JSONObject photo = s.photos.get(longParam(r, "id", -1));
        if (user == null || photo == null) {
            return error("No encontramos esa foto");
        }
        if (photo.optLong("user_id", -1) != user.optLong("id")) {
            return error("Solo puedes cambiar tus propias fotos");
        }
        if (r.has("title")) {
            put(photo, "title", r.get("title"));
        }
        if (r.has("description")) {
            put(photo, "description", r.get("description"));
        }
        return obj("result", "OK", "photo", s.photoView(photo, user.optLong("id")));
    }

    // ================================================================== bookings and payments

    private int bookedGuests(long experienceId, String date) {
        int count = 0;
        String day = date.length() >= 10 ? date.substring(0, 10) : date;
        for (JSONObject booking : s.bookings.values()) {
            String bookingDay = booking.optString("booking_date");
            bookingDay = bookingDay.length() >= 10 ? bookingDay.substring(0, 10) : bookingDay;
            if (booking.optLong("trackable_id") == experienceId && booking.optInt("status") != 4 && bookingDay.equals(day)) {
                count += booking.optInt("guests");
            }
        }
        return count;
    }

    private JSONObject bookingCreate(Request r) {
        String token = param(r, "token", "");
        JSONObject user = s.userByToken(token);
        boolean guest = false;
        if (user == null) {
            if (token.length() > 0) {
                return obj("success", false, "message", "Tu sesión no es válida, vuelve a iniciar sesión");
            }
            guest = true;
        }
        long trackableId = longParam(r, "booking[trackable_id]", -1);
        String trackableType = param(r, "booking[trackable_type]", "Experience");
        String date = param(r, "booking[booking_date]", "");
        int guests = (int) Store.asLong(r.get("booking[guests]"), 0);
        JSONObject experience = s.experiences.get(trackableId);
        if (experience == null) {
            return obj("success", false, "message", "La experiencia no existe");
        }
        if (date.length() == 0) {
            return obj("success", false, "message", "Elige una fecha");
        }
        int min = experience.optInt("min_guests_per_booking", 1);
        int max = experience.optInt("max_guests_per_booking", 10);
        if (guests < min || guests > max) {
            return obj("success", false, "message", "El número de personas debe estar entre " + min + " y " + max);
        }
        int capacity = max;
        int booked = bookedGuests(trackableId, date);
        if (booked + guests > capacity) {
            return obj("success", false, "message", "Solo quedan " + Math.max(0, capacity - booked) + " lugares para esa fecha");
        }
        String userToken = null;
        if (guest) {
            user = s.newUser("Invitado", "", "", "");
            put(user, "anonymous", true);
            userToken = s.issueToken(user);
        }
        long id = s.nextId();
        JSONObject booking = obj("id", id, "user_id", user.optLong("id"), "trackable_id", trackableId,
                "trackable_type", trackableType, "booking_date", date, "guests", guests, "status", 1, "paid", false,
                "total", guests * experience.optDouble("price", 0), "created_at", Store.now(),
                "reference", ("R" + id + s.newToken().substring(0, 4)).toUpperCase(Locale.ROOT));
        s.bookings.put(id, booking);
        JSONObject view = s.bookingView(booking);
        if (guest) {
            return obj("success", true, "object", obj("user_token", userToken, "booking", view));
        }
        return obj("success", true, "object", view);
    }

    private JSONObject bookingCheck(Request r) {
        long trackableId = longParam(r, "trackable_id", -1);
        Map<String, Integer> byDate = new LinkedHashMap<String, Integer>();
        for (JSONObject booking : s.bookings.values()) {
            if (booking.optLong("trackable_id") == trackableId && booking.optInt("status") != 4) {
                String date = booking.optString("booking_date");
                Integer count = byDate.get(date);
                byDate.put(date, (count == null ? 0 : count) + booking.optInt("guests"));
            }
        }
        JSONArray collection = new JSONArray();
        for (Map.Entry<String, Integer> entry : byDate.entrySet()) {
            collection.put(obj("booking_date", entry.getKey(), "count", entry.getValue()));
        }
        JSONObject experience = s.experiences.get(trackableId);
        return obj("success", true, "total_entries", collection.length(), "collection", collection,
                "capacity", experience == null ? 0 : experience.optInt("max_guests_per_booking", 10));
    }

    private JSONObject ownBooking(Request r, long id) {
        JSONObject user = me(r);
        JSONObject booking = s.bookings.get(id);
        if (user == null || booking == null || booking.optLong("user_id") != user.optLong("id")) {
            return null;
        }
        return booking;
    }

    private JSONObject bookingDetail(Request r, long id) {
        JSONObject booking = ownBooking(r, id);
        if (booking == null) {
            return obj("success", false, "message", "No encontramos esa reservación");
        }
        return obj("success", true, "object", s.bookingView(booking));
    }

    private JSONObject bookingCancel(Request r, long id) {
        JSONObject booking = ownBooking(r, id);
        if (booking == null) {
            return obj("success", false, "message", "No encontramos esa reservación");
        }
        if (booking.optInt("status") == 4) {
            return obj("success", false, "message", "La reservación ya estaba cancelada");
        }
        put(booking, "status", 4);
        put(booking, "cancelled_at", Store.now());
        if (booking.optBoolean("paid") && "full_credits".equals(booking.optString("payment_type"))) {
            JSONObject user = s.users.get(booking.optLong("user_id"));
            put(user, "credits", user.optDouble("credits", 0) + booking.optDouble("total", 0));
        }
        return obj("success", true, "message", "Reservación cancelada");
    }

    private JSONObject payment(Request r) {
        JSONObject user = me(r);
        if (user == null) {
            return obj("success", false, "message", "Tu sesión no es válida, vuelve a iniciar sesión");
        }
        JSONObject booking = s.bookings.get(longParam(r, "payment[booking_id]", -1));
        if (booking == null || booking.optLong("user_id") != user.optLong("id")) {
            return obj("success", false, "message", "No encontramos esa reservación");
        }
        if (booking.optBoolean("paid")) {
            return obj("success", false, "message", "Esta reservación ya está pagada");
        }
        if (booking.optInt("status") == 4) {
            return obj("success", false, "message", "Esta reservación está cancelada");
        }
        String type = param(r, "payment[payment_type]", "card");
        double subtotal = Store.asDouble(r.get("payment[subtotal]"), booking.optDouble("total", 0));
        if ("card".equals(type)) {
            JSONObject card = s.cards.get(longParam(r, "payment[card_id]", -1));
            if (card == null || card.optLong("user_id") != user.optLong("id")) {
                return obj("success", false, "message", "Elige una de tus tarjetas");
            }
        } else if ("express".equals(type)) {
            if (param(r, "payment[card_token]", "").length() == 0) {
                return obj("success", false, "message", "Faltan los datos de la tarjeta");
            }
        } else if ("full_credits".equals(type)) {
            if (user.optDouble("credits", 0) < subtotal) {
                return obj("success", false, "message", "No tienes créditos suficientes");
            }
        } else if (!"oxxo".equals(type)) {
            return obj("success", false, "message", "Forma de pago desconocida: " + type);
        }
        if (!BackendServer.paymentsApproved()) {
            s.reports.add(obj("kind", "payment_refused", "booking_id", booking.optLong("id"), "type", type, "at", Store.now()));
            return obj("success", false, "message", "El pago no fue aprobado. Intenta con otra forma de pago.");
        }
        put(booking, "payment_type", type);
        put(booking, "total", subtotal);
        if (r.has("payment[receiver]")) {
            put(booking, "gift_receiver", r.get("payment[receiver]"));
        }
        String password = null;
        if (r.has("user_info[email]") && user.optBoolean("anonymous")) {
            put(user, "email", param(r, "user_info[email]", ""));
            put(user, "name", param(r, "user_info[card_holder]", user.optString("name")));
            put(user, "username", user.optString("name"));
            put(user, "phone", param(r, "user_info[phone_number]", ""));
            password = s.newToken().substring(0, 8);
            put(user, "password", password);
            user.remove("anonymous");
        }
        if ("oxxo".equals(type)) {
            String reference = "9300" + String.format(Locale.US, "%010d", booking.optLong("id"));
            put(booking, "oxxo_reference", reference);
            put(booking, "status", 3);
            JSONObject payment = obj("success", true, "message", "Paga en OXXO con la referencia " + reference,
                    "reference_oxxo", reference, "booking_id", booking.optLong("id"));
            return password == null ? obj("payment", payment) : obj("payment", payment, "password", password);
        }
        if ("full_credits".equals(type)) {
            put(user, "credits", user.optDouble("credits", 0) - subtotal);
        }
        put(booking, "paid", true);
        put(booking, "status", 2);
        put(booking, "paid_at", Store.now());
        JSONObject payment = obj("success", true, "message", "Pago aprobado", "booking_id", booking.optLong("id"));
        if (password != null) {
            return obj("password", password, "payment", payment);
        }
        return obj("success", true, "message", "Pago aprobado", "payment", payment);
    }

    private JSONObject userBookings(Request r) {
        JSONObject user = me(r);
        if (user == null) {
            return obj("success", false, "message", "Inicia sesión");
        }
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject booking : s.bookings.values()) {
            if (booking.optLong("user_id") == user.optLong("id")) {
                found.add(booking);
            }
        }
        Store.newestFirst(found);
        JSONArray collection = new JSONArray();
        for (JSONObject booking : pageOf(found, page(r), PAGE_SIZE)) {
            JSONObject view = s.bookingView(booking);
            // a paid booking whose date has passed is shown for review
            long date = Store.parseIso(booking.optString("booking_date"));
            if (booking.optInt("status") == 2 && date != 0 && date < System.currentTimeMillis()) {
                put(view, "status", 5);
            }
            collection.put(view);
        }
        return obj("success", true, "collection", collection, "total", found.size());
    }

    private JSONObject cardList(Request r) {
        JSONObject user = me(r);
        if (user == null) {
            return obj("success", false, "message", "Inicia sesión");
        }
        JSONObject collection = new JSONObject();
        int index = 0;
        for (JSONObject card : s.cards.values()) {
            if (card.optLong("user_id") == user.optLong("id")) {
                put(collection, String.valueOf(index++), obj("id", String.valueOf(card.optLong("id")),
                        "brand", card.optString("brand"), "last4", card.optString("last4"), "default", index == 1,
                        "name", card.optString("holder")));
            }
        }
        return obj("success", true, "total_entries", index, "collection", collection);
    }

    private JSONObject cardDelete(Request r) {
        JSONObject user = me(r);
        JSONObject card = s.cards.get(longParam(r, "card_id", -1));
        if (user == null || card == null || card.optLong("user_id") != user.optLong("id")) {
            return obj("success", false, "message", "No encontramos esa tarjeta");
        }
        s.cards.remove(card.optLong("id"));
        return obj("success", true, "message", "Tarjeta borrada");
    }

    private JSONObject cardAdd(Request r) {
        JSONObject user = me(r);
        if (user == null) {
            return obj("success", false, "message", "Inicia sesión");
        }
        String cardToken = param(r, "card_token", "");
        String holder = param(r, "card_holder", "").trim();
        if (cardToken.length() == 0) {
            return obj("success", false, "message", "Faltan los datos de la tarjeta");
        }
        if (holder.length() == 0) {
            return obj("success", false, "message", "Falta el nombre del titular");
        }
        if (!BackendServer.paymentsApproved()) {
            return obj("success", false, "message", "La tarjeta fue rechazada");
        }
        String digits = Store.digits(cardToken);
        String last4 = digits.length() >= 4 ? digits.substring(digits.length() - 4) : String.format(Locale.US, "%04d", Math.abs(cardToken.hashCode()) % 10000);
        // the token ends in the card number's first six and last four digits (the Conekta stand-in's tokens do)
        String bin = cardToken.substring(Math.max(0, cardToken.length() - 10), Math.max(0, cardToken.length() - 4));
        String brand = bin.matches("(5[1-5]|2(22[1-9]|2[3-9]\\d|[3-6]\\d\\d|7[01]\\d|720)).*") ? "MC" : (bin.matches("3[47].*") ? "AMERICAN_EXPRESS" : "VISA");
        long id = s.nextId();
        s.cards.put(id, obj("id", id, "user_id", user.optLong("id"), "token", cardToken, "holder", holder,
                "brand", brand, "last4", last4, "created_at", Store.now()));
        return obj("success", true, "object", obj("id", String.valueOf(id), "brand", brand, "last4", last4));
    }

    private JSONObject credits(Request r) {
        JSONObject user = me(r);
        if (user == null) {
            return obj("success", false, "message", "Inicia sesión");
        }
        return obj("success", true, "object", user.optDouble("credits", 0));
    }

    // ================================================================== contacts

    private JSONObject contactImport(Request r) {
        JSONObject user = me(r);
        if (user == null) {
            return error("Inicia sesión");
        }
        long owner = user.optLong("id");
        Pattern friend = Pattern.compile("friends\\[(\\d+)\\]\\[(\\w+)\\](\\[\\])?");
        Map<String, JSONObject> friends = new LinkedHashMap<String, JSONObject>();
        for (Map.Entry<String, List<String>> entry : r.params.entrySet()) {
            Matcher m = friend.matcher(entry.getKey());
            if (!m.matches()) {
                continue;
            }
            JSONObject each = friends.get(m.group(1));
            if (each == null) {
                each = obj("emails", new JSONArray(), "phones", new JSONArray());
                friends.put(m.group(1), each);
            }
            String field = m.group(2);
            if (field.equals("emails") || field.equals("phones")) {
                for (String value : entry.getValue()) {
                    each.optJSONArray(field).put(value);
                }
            } else {
                put(each, field, entry.getValue().get(0));
            }
        }
        JSONArray out = new JSONArray();
        for (JSONObject each : friends.values()) {
            String localId = each.optString("local_id", "");
            JSONObject contact = null;
            for (JSONObject existing : s.contacts.values()) {
                if (existing.optLong("owner_id") == owner && localId.length() > 0 && localId.equals(existing.optString("local_id"))) {
                    contact = existing;
                }
            }
            boolean created = contact == null;
            if (created) {
                long id = s.nextId();
                contact = obj("id", id, "owner_id", owner, "local_id", localId);
                s.contacts.put(id, contact);
            }
            put(contact, "name", each.optString("first_name", ""));
            put(contact, "email", joinArray(each.optJSONArray("emails")));
            put(contact, "phone", joinArray(each.optJSONArray("phones")));
            s.matchContact(contact);
            s.logContactAction(contact, created ? 1 : 2);
            out.put(s.contactView(contact));
        }
        return obj("result", "OK", "contact_list", out);
    }

    private static String joinArray(JSONArray array) {
        List<String> parts = new ArrayList<String>();
        for (int i = 0; array != null && i < array.length(); i++) {
            parts.add(array.optString(i));
        }
        return join(parts, ",");
    }

    private JSONObject contactList(Request r) {
        JSONObject user = me(r);
        if (user == null) {
            return error("Inicia sesión");
        }
        JSONArray out = new JSONArray();
        for (JSONObject contact : s.contacts.values()) {
            if (contact.optLong("owner_id") == user.optLong("id")) {
                s.matchContact(contact);
                out.put(s.contactView(contact));
            }
        }
        return obj("result", "OK", "contact_list", out);
    }

    private JSONObject ownContact(Request r, JSONObject user) {
        JSONObject contact = s.contacts.get(longParam(r, "contact_id", -1));
        return contact != null && contact.optLong("owner_id") == user.optLong("id") ? contact : null;
    }

    private JSONObject contactUpdate(Request r) {
        JSONObject user = me(r);
        if (user == null) {
            return error("Inicia sesión");
        }
        JSONObject contact = ownContact(r, user);
        if (contact == null) {
            return error("El contacto no existe");
        }
        if (r.has("contact_name")) {
            put(contact, "name", r.get("contact_name"));
        }
        if (r.has("contact_email")) {
            put(contact, "email", r.get("contact_email"));
        }
        if (r.has("contact_phone")) {
            put(contact, "phone", r.get("contact_phone"));
        }
        s.matchContact(contact);
        s.logContactAction(contact, 2);
        return obj("result", "OK", "updated_contact", s.contactView(contact));
    }

    private JSONObject contactDelete(Request r) {
        JSONObject user = me(r);
        if (user == null) {
            return error("Inicia sesión");
        }
        JSONObject contact = ownContact(r, user);
        if (contact == null) {
            return error("El contacto no existe");
        }
        s.contacts.remove(contact.optLong("id"));
        s.logContactAction(contact, 4);
        return obj("result", "OK", "contact_id", String.valueOf(contact.optLong("id")));
    }

    private JSONObject contactAdd(Request r) {
        JSONObject user = me(r);
        if (user == null) {
            return error("Inicia sesión");
        }
        String name = param(r, "new_user_name", "").trim();
        String email = param(r, "new_user_email", "").trim();
        String phone = param(r, "new_user_phone", "").trim();
        if (name.length() == 0) {
            return error("Escribe el nombre del contacto");
        }
        if (email.length() == 0 && phone.length() == 0) {
            return error("Escribe un correo o un teléfono");
        }
        long id = s.nextId();
        JSONObject contact = obj("id", id, "owner_id", user.optLong("id"), "name", name, "email", email, "phone", phone);
        s.contacts.put(id, contact);
        s.matchContact(contact);
        s.logContactAction(contact, 1);
        return obj("result", "OK", "new_contact", new JSONArray().put(s.contactView(contact)));
    }

    private JSONObject contactSearch(Request r) {
        JSONObject user = me(r);
        if (user == null) {
            return error("Inicia sesión");
        }
        String query = param(r, "query", "").trim();
        if (query.length() < 2) {
            return obj("result", "OK", "matches", new JSONArray(), "errors", new JSONArray().put("Escribe al menos dos letras"));
        }
        List<String> queryWords = words(query);
        JSONArray out = new JSONArray();
        for (JSONObject other : s.users.values()) {
            long otherId = other.optLong("id");
            if (otherId == user.optLong("id") || otherId == Store.GUEST_USER_ID || other.optBoolean("anonymous")) {
                continue;
            }
            boolean byText = !queryWords.isEmpty() && matches(queryWords, other.optString("name") + " " + other.optString("email"));
            boolean byPhone = Store.digits(query).length() >= 7 && s.userByPhone(query) == other;
            if (!byText && !byPhone) {
                continue;
            }
            JSONObject contact = null;
            for (JSONObject each : s.contacts.values()) {
                if (each.optLong("owner_id") == user.optLong("id") && each.optLong("mi_user_id", -1) == otherId) {
                    contact = each;
                }
            }
            JSONObject view = contact != null ? s.contactView(contact)
                    : obj("server_ab_id", String.valueOf(-otherId), "status", "0", "name", other.optString("name"),
                    "mi_user", s.chatUserView("User", otherId));
            out.put(view);
        }
        return obj("result", "OK", "matches", out);
    }

    private JSONObject contactHistory(Request r) {
        JSONObject user = me(r);
        if (user == null) {
            return error("Inicia sesión");
        }
        JSONArray out = new JSONArray();
        for (JSONObject action : s.contactActions) {
            if (action.optLong("owner_id") == user.optLong("id")) {
                out.put(action);
            }
        }
        return obj("result", "OK", "history", out);
    }

    // ================================================================== chat

    private JSONObject messageByUuid(String uuid) {
        if (uuid == null || uuid.length() == 0) {
            return null;
        }
        for (JSONObject message : s.messages.values()) {
            if (uuid.equals(message.optString("uuid"))) {
                return message;
            }
        }
        return null;
    }

    /** desc, img, uuid and object JSON of a shared thing, for share_* fields. */
    private String[] shareInfo(String type, long id, long viewerId) {
        if ("Business".equalsIgnoreCase(type) && s.businesses.containsKey(id)) {
            JSONObject view = s.businessView(s.businesses.get(id), viewerId);
            return new String[]{view.optString("name"), view.optString("featured_photo"), view.optString("uuid"), view.toString()};
        }
        if ("Deal".equalsIgnoreCase(type) && s.deals.containsKey(id)) {
            JSONObject view = s.dealView(s.deals.get(id), false);
            return new String[]{view.optString("short_description"), view.optString("featured_photo"), view.optString("uuid"), view.toString()};
        }
        if ("Event".equalsIgnoreCase(type) && s.events.containsKey(id)) {
            JSONObject view = s.eventView(s.events.get(id));
            return new String[]{view.optString("short_description"), view.optString("photo"), view.optString("uuid"), view.toString()};
        }
        if ("Photo".equalsIgnoreCase(type) && s.photos.containsKey(id)) {
            JSONObject view = s.photoView(s.photos.get(id), viewerId);
            return new String[]{view.optString("title"), view.optString("largeImageURL"), view.optString("uuid"), view.toString()};
        }
        if ("Rating".equalsIgnoreCase(type) && s.ratings.containsKey(id)) {
            JSONObject view = s.ratingView(s.ratings.get(id), viewerId);
            return new String[]{view.optString("review_text"), view.optString("photo"), view.optString("uuid"), view.toString()};
        }
        if ("Product".equalsIgnoreCase(type) && s.products.containsKey(id)) {
            JSONObject view = s.productView(s.products.get(id));
            return new String[]{view.optString("title"), view.optString("photo"), view.optString("uuid"), view.toString()};
        }
        return null;
    }

    private JSONObject chatSend(Request r) {
        JSONObject user = me(r);
        if (user == null) {
            return obj("result", "error", "description", "La sesión no es válida");
        }
        String uuid = r.get("uuid");
        JSONObject existing = messageByUuid(uuid);
        if (existing != null) {
            return sendReply(user, existing);
        }
        long streamId = longParam(r, "stream_id", -1);
        JSONObject stream = s.streams.get(streamId);
        String senderType = param(r, "chat_user_type", "User");
        long senderId = longParam(r, "chat_user_id", user.optLong("id"));
        if (stream == null) {
            return obj("result", "error", "description", "El chat no existe");
        }
        if (!s.isIdentity(user, senderType, senderId)) {
            return obj("result", "error", "description", "No puedes escribir como " + senderType + " " + senderId);
        }
        JSONObject sub = s.subscription(streamId, senderType, senderId);
        if (sub == null || sub.optInt("active") != 1) {
            if (stream.optInt("sub_type") == 10 && stream.optLong("id") == publicStreamOf(stream)) {
                sub = s.subscribe(streamId, senderType, senderId);
            } else {
                return obj("result", "error", "description", "Ya no estás en este chat");
            }
        }
        String body = param(r, "content", "");
        String type = param(r, "type", "text");
        String shareType = r.get("s_type");
        if (body.trim().length() == 0 && (shareType == null || shareType.length() == 0)) {
            return obj("result", "error", "description", "El mensaje está vacío");
        }
        long id = s.nextId();
        long now = System.currentTimeMillis() / 1000L;
        JSONObject message = Store.obj("id", id, "stream_id", streamId, "send_id", senderId, "send_type", senderType,
                "body", body, "type", type, "t_s", now, "uuid", uuid == null ? Store.uuid() : uuid,
                "local_id", param(r, "local_id", ""), "created_at", Store.now());
        if (shareType != null && shareType.length() > 0) {
            long shareId = longParam(r, "s_id", -1);
            put(message, "share_type", shareType);
            put(message, "share_id", param(r, "s_id", ""));
            put(message, "share_field1", param(r, "field1", ""));
            put(message, "share_field2", param(r, "field2", ""));
            put(message, "share_field3", param(r, "field3", ""));
            String[] info = shareInfo(shareType, shareId, user.optLong("id"));
            if (info != null) {
                put(message, "share_desc", info[0]);
                put(message, "share_img_url", info[1]);
                put(message, "share_uuid", info[2]);
                put(message, "share_field4", "");
                put(message, "share_field5", "Photo".equalsIgnoreCase(shareType) ? info[3] : base64(info[3]));
            } else {
                // a shared photo of the chat itself (uploaded with the message): the link is in field1
                put(message, "share_desc", body);
                put(message, "share_img_url", param(r, "field1", ""));
                put(message, "share_field4", "");
                put(message, "share_field5", "");
            }
        }
        s.messages.put(id, message);
        put(sub, "last_viewed", now);
        publishMessage(stream, message);
        return sendReply(user, message);
    }

    private long publicStreamOf(JSONObject stream) {
        JSONObject business = s.businesses.get(Store.asLong(stream.optString("commentable_id"), -1));
        return business == null ? -1 : business.optLong("public_stream_id");
    }

    private JSONObject sendReply(JSONObject user, JSONObject message) {
        return obj("result", "OK", "badge_hash", s.badgeHash(user), "msgdata", s.messageDataView(message),
                "msg_id", String.valueOf(message.optLong("id")));
    }

    /** Publishes a message to the stream's channel and to each member's personal channel. */
    private void publishMessage(JSONObject stream, JSONObject message) {
        long streamId = stream.optLong("id");
        String senderType = message.optString("send_type");
        long senderId = message.optLong("send_id");
        String senderName = s.chatUserName(senderType, senderId);
        String body = message.optString("body");
        if (body.length() == 0) {
            body = message.optString("share_desc", "");
        }
        if (body.length() == 0) {
            body = message.optString("share_type", "mensaje");
        }
        JSONArray types = new JSONArray();
        JSONArray avatars = new JSONArray();
        JSONArray ids = new JSONArray();
        JSONArray names = new JSONArray();
        List<JSONObject> members = s.subscriptionsOf(streamId, true);
        for (JSONObject member : members) {
            JSONObject view = s.chatUserView(member.optString("chat_user_type"), member.optLong("chat_user_id"));
            types.put(view.optString("type"));
            avatars.put(view.optString("img_url"));
            ids.put(member.optLong("chat_user_id"));
            names.put(view.optString("name"));
        }
        JSONObject share = null;
        if (message.has("share_type")) {
            share = new JSONObject();
            Store.addShare(share, message);
        }
        Set<Long> readers = new java.util.LinkedHashSet<Long>();
        for (JSONObject member : members) {
            for (JSONObject reader : s.readersOf(member.optString("chat_user_type"), member.optLong("chat_user_id"))) {
                readers.add(reader.optLong("id"));
            }
        }
        JSONObject senderUser = null;
        for (JSONObject reader : s.readersOf(senderType, senderId)) {
            senderUser = reader;
        }
        mPubSub.publish(stream.optString("external_name"),
                messagePayload(stream, message, senderName, body, share, senderUser, types, avatars, ids, names));
        for (Long readerId : readers) {
            JSONObject reader = s.users.get(readerId);
            JSONObject personal = s.personalStream(reader);
            mPubSub.publish(personal.optString("external_name"),
                    messagePayload(stream, message, senderName, body, share, reader, types, avatars, ids, names));
        }
    }

    private JSONObject messagePayload(JSONObject stream, JSONObject message, String senderName, String body, JSONObject share,
                                      JSONObject badgeUser, JSONArray types, JSONArray avatars, JSONArray ids, JSONArray names) {
        JSONObject aps = obj("alert", senderName + "->" + body, "sound", "default");
        if (badgeUser != null) {
            put(aps, "badge_hash", s.badgeHash(badgeUser));
        }
        if (share != null) {
            put(aps, "share", share);
        }
        return obj("aps", aps, "cid", String.valueOf(stream.optLong("id")), "cuid", String.valueOf(message.optLong("send_id")),
                "cut", message.optString("send_type"), "uuid", message.optString("uuid"),
                "msg_id", String.valueOf(message.optLong("id")), "t_s", message.optLong("t_s"),
                "pv", 2, "st", stream.optInt("sub_type"), "dn", stream.optString("name"), "nc", ids.length(),
                "aot", types, "aoa", avatars, "aoi", ids, "aon", names);
    }

    /** Tells a member's apps about a stream they were added to (control 9001 on their channel). */
    private void announceSubscription(JSONObject stream, JSONObject sub, String byType, long byId) {
        JSONObject inviter = s.chatUserView(byType, byId);
        for (JSONObject reader : s.readersOf(sub.optString("chat_user_type"), sub.optLong("chat_user_id"))) {
            JSONObject personal = s.personalStream(reader);
            JSONObject control = obj("control_type", 9001, "chat_subscription", s.subscriptionView(sub),
                    "chat_stream", s.streamView(stream),
                    "user", obj("id", inviter.optString("id"), "type", inviter.optString("type"),
                            "name", inviter.optString("name"), "img_url", inviter.optString("img_url")));
            JSONObject aps = obj("alert", inviter.optString("name") + "->Te agregó al chat " + stream.optString("name"),
                    "badge_hash", s.badgeHash(reader), "sound", "default");
            mPubSub.publish(personal.optString("external_name"), obj("aps", aps, "sub_type", "1000", "control", control));
        }
    }

    private JSONObject chatHistory(Request r) {
        JSONObject user = me(r);
        if (user == null) {
            return obj("result", "error", "action", "restart", "description", "La sesión no es válida");
        }
        s.personalStream(user);
        JSONArray chatStreams = new JSONArray();
        for (JSONObject sub : new ArrayList<JSONObject>(s.subscriptions.values())) {
            if (sub.optInt("active") != 1 || !s.isIdentity(user, sub.optString("chat_user_type"), sub.optLong("chat_user_id"))) {
                continue;
            }
            JSONObject stream = s.streams.get(sub.optLong("stream_id"));
            if (stream != null) {
                chatStreams.put(s.historyStreamView(stream, sub));
            }
        }
        JSONArray inbound = new JSONArray();
        JSONArray outbound = new JSONArray();
        for (JSONObject invite : s.invites.values()) {
            if (s.isIdentity(user, invite.optString("to_type"), invite.optLong("to_id"))) {
                inbound.put(inviteView(invite, true));
            }
            if (s.isIdentity(user, invite.optString("from_type"), invite.optLong("from_id"))) {
                outbound.put(inviteView(invite, false));
            }
        }
        return obj("result", "OK", "chatstreams", chatStreams, "chatinvites", obj("inbound", inbound, "outbound", outbound),
                "badge_hash", s.badgeHash(user), "timestamp", String.valueOf(System.currentTimeMillis() / 1000L));
    }

    private JSONObject chatIdentify(Request r) {
        JSONObject user = me(r);
        JSONObject message = messageByUuid(r.get("uuid"));
        if (user == null || message == null) {
            return obj("success", "false", "message", "No encontramos ese mensaje");
        }
        return obj("success", "true", "chat_message", s.messageDataView(message));
    }

    private JSONObject chatCreate(Request r) {
        JSONObject user = me(r);
        if (user == null) {
            return obj("success", "false", "message", "Inicia sesión");
        }
        String fromType = param(r, "this_chat_user_type", "User");
        long fromId = longParam(r, "this_chat_user_id", user.optLong("id"));
        if (!s.isIdentity(user, fromType, fromId)) {
            return obj("success", "false", "message", "No puedes crear chats como " + fromType + " " + fromId);
        }
        List<String> otherIds = r.getAll("other_user_ids[]");
        List<String> otherTypes = r.getAll("other_user_types[]");
        if (otherIds.isEmpty()) {
            return obj("success", "false", "message", "Elige con quién chatear");
        }
        List<String[]> others = new ArrayList<String[]>();
        for (int i = 0; i < otherIds.size(); i++) {
            String type = i < otherTypes.size() ? otherTypes.get(i) : "User";
            long id = Store.asLong(otherIds.get(i), -1);
            boolean exists = "Business".equalsIgnoreCase(type) ? s.businesses.containsKey(id) : s.users.containsKey(id);
            if (!exists) {
                return obj("success", "false", "message", "No existe " + type + " " + otherIds.get(i));
            }
            others.add(new String[]{"Business".equalsIgnoreCase(type) ? "Business" : "User", String.valueOf(id)});
        }
        String name = param(r, "group_name", "");
        JSONObject stream = null;
        String requested = param(r, "chat_stream_id", "new");
        if (!"new".equals(requested)) {
            stream = s.streams.get(Store.asLong(requested, -1));
        }
        if (stream == null && others.size() == 1) {
            stream = existingPair(fromType, fromId, others.get(0)[0], Long.parseLong(others.get(0)[1]));
        }
        boolean created = stream == null;
        if (created) {
            stream = s.newStream(2, name, "", "");
        } else if (name.length() > 0) {
            put(stream, "name", name);
        }
        JSONObject mine = s.subscribe(stream.optLong("id"), fromType, fromId);
        JSONArray invitees = new JSONArray();
        for (String[] other : others) {
            JSONObject existing = s.subscription(stream.optLong("id"), other[0], Long.parseLong(other[1]));
            boolean wasActive = existing != null && existing.optInt("active") == 1;
            JSONObject sub = s.subscribe(stream.optLong("id"), other[0], Long.parseLong(other[1]));
            invitees.put(s.subscriptionView(sub));
            if (!wasActive) {
                announceSubscription(stream, sub, fromType, fromId);
            }
        }
        JSONObject streamView = s.streamView(stream);
        return obj("success", "true", "output", obj("chat_stream", streamView, "originator_subscription", s.subscriptionView(mine),
                "invitee_subscription_array", invitees), "created", created);
    }

    /** An open two-member chat between the same two identities, if there is one. */
    private JSONObject existingPair(String typeA, long idA, String typeB, long idB) {
        for (JSONObject stream : s.streams.values()) {
            if (stream.optInt("sub_type") != 2) {
                continue;
            }
            List<JSONObject> members = s.subscriptionsOf(stream.optLong("id"), true);
            if (members.size() != 2) {
                continue;
            }
            boolean hasA = false;
            boolean hasB = false;
            for (JSONObject member : members) {
                if (member.optLong("chat_user_id") == idA && typeA.equalsIgnoreCase(member.optString("chat_user_type"))) hasA = true;
                if (member.optLong("chat_user_id") == idB && typeB.equalsIgnoreCase(member.optString("chat_user_type"))) hasB = true;
            }
            if (hasA && hasB) {
                return stream;
            }
        }
        return null;
    }

    private JSONObject chatLeave(Request r) {
        JSONObject user = me(r);
        String type = param(r, "chat_user_type", "User");
        long id = longParam(r, "chat_user_id", -1);
        if (user == null || !s.isIdentity(user, type, id)) {
            return error("No puedes salir de ese chat");
        }
        JSONObject sub = s.subscription(longParam(r, "chat_stream_id", -1), type, id);
        if (sub == null || sub.optInt("active") != 1) {
            return error("No estás en ese chat");
        }
        put(sub, "active", 0);
        return obj("result", "OK");
    }

    private JSONObject chatMarkViewed(Request r) {
        JSONObject user = me(r);
        String type = param(r, "chat_user_type", "User");
        long id = longParam(r, "chat_user_id", -1);
        if (user == null || !s.isIdentity(user, type, id)) {
            return error("La sesión no es válida");
        }
        JSONObject sub = s.subscription(longParam(r, "channel_id", -1), type, id);
        if (sub == null) {
            return error("No estás en ese chat");
        }
        JSONObject message = messageByUuid(r.get("uuid"));
        long seen = message != null ? message.optLong("t_s") : System.currentTimeMillis() / 1000L;
        if (seen > sub.optLong("last_viewed")) {
            put(sub, "last_viewed", seen);
        }
        return obj("result", "OK", "badge_hash", s.badgeHash(user));
    }

    private JSONObject chatJoinBusinessGroup(Request r) {
        JSONObject user = me(r);
        String type = param(r, "for_chat_user_type", "User");
        long id = longParam(r, "for_chat_user_id", user == null ? -1 : user.optLong("id"));
        if (user == null || !s.isIdentity(user, type, id)) {
            return error("Inicia sesión para entrar al chat");
        }
        JSONObject business = s.businesses.get(longParam(r, "business_id", -1));
        if (business == null) {
            return error("El negocio no existe");
        }
        if (!business.optBoolean("public_lobby", true)) {
            return error("Este negocio no tiene chat público");
        }
        JSONObject stream = s.streams.get(business.optLong("public_stream_id"));
        JSONObject existing = s.subscription(stream.optLong("id"), type, id);
        String result = existing != null && existing.optInt("active") == 1 ? "warning" : "OK";
        JSONObject sub = s.subscribe(stream.optLong("id"), type, id);
        JSONObject personal = s.personalStream(user);
        JSONArray chatStreams = new JSONArray().put(s.historyStreamView(stream, sub))
                .put(s.historyStreamView(personal, s.subscription(personal.optLong("id"), "User", user.optLong("id"))));
        return obj("result", result, "chatstreams", chatStreams, "description",
                "warning".equals(result) ? "Ya estabas en este chat" : "Entraste al chat de " + business.optString("name"));
    }

    private JSONObject chatRename(Request r) {
        JSONObject user = me(r);
        String type = param(r, "chat_user_type", "User");
        long id = longParam(r, "chat_user_id", user == null ? -1 : user.optLong("id"));
        if (user == null || !s.isIdentity(user, type, id)) {
            return error("La sesión no es válida");
        }
        JSONObject stream = s.streams.get(longParam(r, "channel_id", -1));
        JSONObject sub = stream == null ? null : s.subscription(stream.optLong("id"), type, id);
        if (sub == null || sub.optInt("active") != 1) {
            return error("No estás en ese chat");
        }
        String name = param(r, "group_name", "").trim();
        if (name.length() == 0) {
            return error("Escribe un nombre");
        }
        put(stream, "name", name);
        return obj("result", "OK", "newname", name);
    }

    private JSONObject chatComment(Request r) {
        JSONObject user = me(r);
        String type = param(r, "chat_user_type", "User");
        long id = longParam(r, "chat_user_id", user == null ? -1 : user.optLong("id"));
        if (user == null || !s.isIdentity(user, type, id)) {
            return obj("success", "false", "message", "Inicia sesión para comentar");
        }
        String objectType = param(r, "object_type", "");
        String objectId = param(r, "object_id", "");
        long numericId = Store.asLong(objectId, -1);
        String objectName = null;
        if ("Photo".equalsIgnoreCase(objectType) && s.photos.containsKey(numericId)) objectName = "Foto";
        else if ("Rating".equalsIgnoreCase(objectType) && s.ratings.containsKey(numericId)) objectName = "Reseña";
        else if ("Deal".equalsIgnoreCase(objectType) && s.deals.containsKey(numericId)) objectName = s.deals.get(numericId).optString("name");
        else if ("Event".equalsIgnoreCase(objectType) && s.events.containsKey(numericId)) objectName = s.events.get(numericId).optString("name");
        else if ("Business".equalsIgnoreCase(objectType) && s.businesses.containsKey(numericId)) objectName = s.businessName(numericId);
        if (objectName == null) {
            return obj("success", "false", "message", "No se puede comentar eso");
        }
        JSONObject stream = null;
        for (JSONObject each : s.streams.values()) {
            if (each.optInt("sub_type") == 13 && objectType.equalsIgnoreCase(each.optString("commentable_type"))
                    && objectId.equals(each.optString("commentable_id"))) {
                stream = each;
            }
        }
        if (stream == null) {
            stream = s.newStream(13, objectName, objectType, objectId);
        }
        JSONObject sub = s.subscribe(stream.optLong("id"), type, id);
        return obj("success", "true", "output", obj("chat_stream", s.streamView(stream), "subscription", s.subscriptionView(sub)));
    }

    /** An invitation as the history's chatinvites carry it, seen by its invitee (inbound) or its inviter. */
    private JSONObject inviteView(JSONObject invite, boolean inbound) {
        String otherType = invite.optString(inbound ? "from_type" : "to_type");
        long otherId = invite.optLong(inbound ? "from_id" : "to_id");
        String thisType = invite.optString(inbound ? "to_type" : "from_type");
        long thisId = invite.optLong(inbound ? "to_id" : "from_id");
        JSONObject other = s.chatUserView(otherType, otherId);
        String contactStatus = "0";
        for (JSONObject contact : s.contacts.values()) {
            if ("User".equals(thisType) && contact.optLong("owner_id") == thisId && contact.optLong("mi_user_id", -1) == otherId) {
                contactStatus = contact.optString("status", "0");
            }
        }
        JSONObject stream = s.streams.get(invite.optLong("stream_id"));
        return obj("subscription_id", String.valueOf(invite.optLong("id")), "chat_stream_id", String.valueOf(stream.optLong("id")),
                "chat_stream_name", stream.optString("name"), "chat_stream_external_id", stream.optString("external_name"),
                "chat_stream_sub_type", String.valueOf(stream.optInt("sub_type")),
                "other_user_type", other.optString("type"), "other_user_id", other.optString("id"),
                "other_user_contact_status", contactStatus, "other_user_name", other.optString("name"),
                "other_user_profile_url", other.optString("img_url"), "other_user_bio", other.optString("bio"),
                "this_user_type", thisType, "this_user_id", String.valueOf(thisId));
    }

    /**
     * Another app (not this one: it never invites) asks people into a stream it is in, or into a new group
     * (chat_stream_id "new"): each invitee that is not in it yet gets an invitation, in their history and, at
     * once, as a status control on their own channel, and joins only by accepting it (respond_to_invite).
     */
    private JSONObject chatInvite(Request r) {
        JSONObject user = me(r);
        String fromType = param(r, "this_chat_user_type", "User");
        long fromId = longParam(r, "this_chat_user_id", user == null ? -1 : user.optLong("id"));
        if (user == null || !s.isIdentity(user, fromType, fromId)) {
            return obj("success", "false", "message", "Inicia sesión");
        }
        JSONObject stream;
        if ("new".equals(param(r, "chat_stream_id", "new"))) {
            stream = s.newStream(2, param(r, "group_name", ""), "", "");
            s.subscribe(stream.optLong("id"), fromType, fromId);
        } else {
            stream = s.streams.get(longParam(r, "chat_stream_id", -1));
            JSONObject mine = stream == null ? null : s.subscription(stream.optLong("id"), fromType, fromId);
            if (mine == null || mine.optInt("active") != 1) {
                return obj("success", "false", "message", "No estás en ese chat");
            }
        }
        List<String> otherIds = r.getAll("other_user_ids[]");
        List<String> otherTypes = r.getAll("other_user_types[]");
        JSONArray made = new JSONArray();
        for (int i = 0; i < otherIds.size(); i++) {
            String type = i < otherTypes.size() && "Business".equalsIgnoreCase(otherTypes.get(i)) ? "Business" : "User";
            long id = Store.asLong(otherIds.get(i), -1);
            boolean exists = "Business".equals(type) ? s.businesses.containsKey(id) : s.users.containsKey(id);
            JSONObject sub = s.subscription(stream.optLong("id"), type, id);
            if (!exists || (sub != null && sub.optInt("active") == 1)) {
                continue;
            }
            long inviteId = s.nextId();
            JSONObject invite = obj("id", inviteId, "stream_id", stream.optLong("id"), "from_type", fromType, "from_id", fromId,
                    "to_type", type, "to_id", id, "created_at", Store.now());
            s.invites.put(inviteId, invite);
            made.put(inviteView(invite, false));
            JSONObject view = inviteView(invite, true);
            for (JSONObject reader : s.readersOf(type, id)) {
                JSONObject control = obj("type", "status", "sub_type", "invite", "other_user_id", view.optString("other_user_id"),
                        "other_user_type", view.optString("other_user_type"), "other_user_name", view.optString("other_user_name"),
                        "other_user_profile_url", view.optString("other_user_profile_url"),
                        "other_user_bio", view.optString("other_user_bio"), "target_channel_id", view.optString("chat_stream_id"),
                        "this_user_id", view.optString("this_user_id"), "this_user_type", view.optString("this_user_type"),
                        "subscription_id", view.optString("subscription_id"));
                JSONObject aps = obj("alert", view.optString("other_user_name") + "->Te invitó al chat " + stream.optString("name"),
                        "badge_hash", s.badgeHash(reader), "sound", "default");
                mPubSub.publish(s.personalStream(reader).optString("external_name"), obj("aps", aps, "sub_type", "1000", "control", control));
            }
        }
        return obj("success", "true", "chat_stream_id", String.valueOf(stream.optLong("id")), "invites", made);
    }

    /** The invitee's answer: "Y" joins the stream (the reply carries it, with the user's own stream), "N" declines. */
    private JSONObject chatRespondToInvite(Request r) {
        JSONObject user = me(r);
        String type = param(r, "chat_user_type", "User");
        long id = longParam(r, "chat_user_id", -1);
        if (user == null || !s.isIdentity(user, type, id)) {
            return error("La sesión no es válida");
        }
        long streamId = longParam(r, "chat_stream_id", -1);
        JSONObject invite = null;
        for (JSONObject each : s.invites.values()) {
            if (each.optLong("stream_id") == streamId && each.optLong("to_id") == id && type.equalsIgnoreCase(each.optString("to_type"))) {
                invite = each;
            }
        }
        if (invite == null) {
            return error("La invitación ya no existe");
        }
        s.invites.remove(invite.optLong("id"));
        String response = param(r, "response", "");
        if (!"Y".equalsIgnoreCase(response)) {
            return obj("result", "OK", "response", "N");
        }
        JSONObject stream = s.streams.get(streamId);
        JSONObject sub = s.subscribe(streamId, type, id);
        JSONObject personal = s.personalStream(user);
        return obj("result", "OK", "response", "Y", "chatstreams", new JSONArray().put(s.historyStreamView(stream, sub))
                .put(s.historyStreamView(personal, s.subscription(personal.optLong("id"), "User", user.optLong("id")))));
    }

    private JSONObject activeMember(Request r, JSONObject user, JSONObject stream) {
        if (user == null || stream == null) {
            return null;
        }
        for (String[] identity : s.identities(user)) {
            JSONObject sub = s.subscription(stream.optLong("id"), identity[0], Long.parseLong(identity[1]));
            if (sub != null && sub.optInt("active") == 1) {
                return sub;
            }
        }
        return null;
    }

    /**
     * The chat_pixiedust host (join_chat, expunge_from_chat) takes the session as user_id with its token:
     * the token must belong to that user.
     */
    private JSONObject pixiedustUser(Request r) {
        JSONObject user = me(r);
        return user != null && String.valueOf(user.optLong("id")).equals(r.get("user_id")) ? user : null;
    }

    private JSONObject chatAddMember(Request r) {
        JSONObject user = pixiedustUser(r);
        JSONObject stream = s.streams.get(longParam(r, "channel_id", -1));
        JSONObject requester = activeMember(r, user, stream);
        if (requester == null) {
            return error("No estás en ese chat");
        }
        String type = "Business".equalsIgnoreCase(param(r, "chat_user_type", "User")) ? "Business" : "User";
        long id = longParam(r, "chat_user_id", -1);
        boolean exists = "Business".equals(type) ? s.businesses.containsKey(id) : s.users.containsKey(id);
        if (!exists) {
            return error("No existe ese usuario");
        }
        JSONObject existing = s.subscription(stream.optLong("id"), type, id);
        if (existing != null && existing.optInt("active") == 1) {
            return error("Ya está en el chat");
        }
        JSONObject sub = s.subscribe(stream.optLong("id"), type, id);
        announceSubscription(stream, sub, requester.optString("chat_user_type"), requester.optLong("chat_user_id"));
        return obj("result", "OK", "chatstreams", new JSONArray().put(s.historyStreamView(stream, sub)));
    }

    private JSONObject chatRemoveMember(Request r) {
        JSONObject user = pixiedustUser(r);
        JSONObject stream = s.streams.get(longParam(r, "channel_id", -1));
        if (activeMember(r, user, stream) == null) {
            return obj("success", "false", "message", "No estás en ese chat");
        }
        String type = "Business".equalsIgnoreCase(param(r, "expungee_chat_user_type", "User")) ? "Business" : "User";
        JSONObject sub = s.subscription(stream.optLong("id"), type, longParam(r, "expungee_chat_user_id", -1));
        if (sub == null || sub.optInt("active") != 1) {
            return obj("success", "false", "message", "No está en el chat");
        }
        put(sub, "active", 0);
        return obj("success", "true", "message", "Lo sacaste del chat");
    }

    private JSONObject multichatNew(Request r) {
        JSONObject user = me(r);
        if (user == null) {
            return obj("success", "false", "message", "Inicia sesión para chatear", "mobile_show_msg", "1");
        }
        long businessId = longParam(r, "business_id", -1);
        JSONObject business = s.businesses.get(businessId);
        if (business == null) {
            return obj("success", "false", "message", "El negocio no existe");
        }
        int subType = businessId == Store.CONCIERGE_BUSINESS_ID ? 500 : 12;
        long userId = user.optLong("id");
        JSONObject stream = null;
        for (JSONObject each : s.streams.values()) {
            if (each.optInt("sub_type") != subType) {
                continue;
            }
            JSONObject mine = s.subscription(each.optLong("id"), "User", userId);
            JSONObject theirs = s.subscription(each.optLong("id"), "Business", businessId);
            if (mine != null && theirs != null && mine.optInt("active") == 1) {
                stream = each;
            }
        }
        if (stream == null) {
            stream = s.newStream(subType, business.optString("name"), param(r, "object_type", ""), param(r, "object_id", ""));
            s.subscribe(stream.optLong("id"), "Business", businessId);
        }
        JSONObject sub = s.subscribe(stream.optLong("id"), "User", userId);
        JSONObject theirs = s.subscription(stream.optLong("id"), "Business", businessId);
        if (theirs != null && business.optLong("owner_user_id", 0) != 0) {
            announceSubscription(stream, theirs, "User", userId);
        }
        return obj("success", "true", "aux_info", s.historyStreamView(stream, sub));
    }

    // ================================================================== feed and reports

    private JSONArray activityFeed(Request r) {
        long viewerId = viewerId(r);
        // a specific filter is sent once more than the three always-sent ones
        Set<String> only = new HashSet<String>();
        String[] always = {"MiActivityFilterTypeEvent", "MiActivityFilterTypeDeal", "MiActivityFilterTypeBlog"};
        for (String key : r.params.keySet()) {
            Matcher m = Pattern.compile("filter_types\\[(\\w+)\\]").matcher(key);
            if (m.matches()) {
                boolean isAlways = false;
                for (String each : always) {
                    isAlways |= each.equals(m.group(1));
                }
                if (!isAlways || r.count(key) > 1) {
                    only.add(m.group(1));
                }
            }
        }
        List<JSONObject> items = new ArrayList<JSONObject>();
        if (only.isEmpty() || only.contains("MiActivityFilterTypePhoto")) {
            for (JSONObject photo : s.photos.values()) {
                String type = photo.optString("input_type");
                if (photo.optBoolean("deleted") || "ci".equals(type) || "pr".equals(type) || "ex".equals(type)) {
                    continue;
                }
                JSONObject owner = s.users.get(photo.optLong("user_id", -1));
                long businessId = photo.optLong("business_id", -1);
                items.add(feedItem(photo.optLong("id"), "photo", owner, businessId, photo.optString("created_at"),
                        s.likeCount("Photo", photo.optLong("id")), s.photoView(photo, viewerId)));
            }
        }
        if (only.isEmpty() || only.contains("MiActivityFilterTypeRating")) {
            for (JSONObject rating : s.ratings.values()) {
                items.add(feedItem(rating.optLong("id"), "rating", s.users.get(rating.optLong("user_id")), -1,
                        rating.optString("created_at"), s.likeCount("Rating", rating.optLong("id")), s.ratingView(rating, viewerId)));
            }
        }
        if (only.isEmpty() || only.contains("MiActivityFilterTypeDeal")) {
            for (JSONObject deal : activeDeals()) {
                items.add(feedItem(deal.optLong("id"), "deal", null, deal.optLong("business_id"), deal.optString("created_at"),
                        s.likeCount("Deal", deal.optLong("id")), s.dealView(deal, false)));
            }
        }
        if (only.isEmpty() || only.contains("MiActivityFilterTypeEvent")) {
            for (JSONObject event : s.events.values()) {
                items.add(feedItem(event.optLong("id"), "event", null, event.optLong("business_id"), event.optString("created_at"),
                        s.likeCount("Event", event.optLong("id")), s.eventView(event)));
            }
        }
        if (only.isEmpty() || only.contains("MiActivityFilterTypeBusiness")) {
            for (JSONObject business : s.businesses.values()) {
                if (business.has("created_by_user_id")) {
                    items.add(feedItem(business.optLong("id"), "business", s.users.get(business.optLong("created_by_user_id")), -1,
                            business.optString("created_at"), s.likeCount("Business", business.optLong("id")),
                            s.businessView(business, viewerId)));
                }
            }
        }
        if (only.isEmpty() || only.contains("MiActivityFilterTypeBlog")) {
            for (JSONObject business : s.businesses.values()) {
                JSONArray blogs = s.businessView(business, viewerId).optJSONArray("blogs");
                for (int i = 0; blogs != null && i < blogs.length(); i++) {
                    JSONObject blog = blogs.optJSONObject(i);
                    items.add(feedItem(blog.optLong("id"), "bizblogpost", null, business.optLong("id"),
                            blog.optString("date"), 0, blog));
                }
            }
        }
        Collections.sort(items, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(Store.parseIso(b.optString("created_at")), Store.parseIso(a.optString("created_at")));
            }
        });
        int limit = (int) Math.max(1, longParam(r, "limit", 20));
        JSONArray out = new JSONArray();
        for (JSONObject item : pageOf(items, page(r), limit)) {
            out.put(item);
        }
        return out;
    }

    private JSONObject feedItem(long id, String type, JSONObject user, long businessId, String createdAt, int likeCount, JSONObject extra) {
        String sender;
        String senderPhoto;
        String senderType;
        long senderId;
        if (user != null) {
            sender = user.optString("name");
            senderPhoto = user.optString("profile_photo", "");
            senderType = "User";
            senderId = user.optLong("id");
        } else {
            sender = s.businessName(businessId);
            senderPhoto = s.businessPhoto(businessId);
            senderType = "Business";
            senderId = businessId;
        }
        String when = Store.iso(Store.parseIso(createdAt));
        return obj("id", id, "type", type, "sender", sender, "sender_photo", senderPhoto, "sender_type", senderType,
                "sender_id", String.valueOf(senderId), "created_at", when, "likes", String.valueOf(likeCount),
                "extra", extra, "typedata", obj("type", type, "id", String.valueOf(id)));
    }

    private JSONObject report(Request r, String path) {
        JSONObject entry = obj("kind", path, "at", Store.now());
        for (Map.Entry<String, List<String>> param : r.params.entrySet()) {
            if (!param.getKey().equals("token") && !param.getKey().equals("apikey")) {
                put(entry, param.getKey(), param.getValue().size() == 1 ? param.getValue().get(0) : new JSONArray(param.getValue()));
            }
        }
        s.reports.add(entry);
        return obj("result", "OK", "success", true, "id", s.reports.size());
    }

    // ================================================================== translation

    private JSONObject translate(Request r) {
        String text = r.get("q") != null ? r.get("q") : r.get("text");
        String source = param(r, "source", "");
        String target = param(r, "target", "");
        if (text == null) {
            return obj("error", "Falta el texto");
        }
        String translation = mTranslator.translate(text, source, target);
        if (translation == null) {
            return obj("error", "No se puede traducir de '" + source + "' a '" + target + "'");
        }
        return obj("translation", translation, "source", source.length() > 0 ? source : mTranslator.detect(text), "target", target);
    }

    private JSONObject languages() {
        return obj("languages", new JSONArray().put(obj("language", "es", "name", "Español")).put(obj("language", "en", "name", "English")));
    }

    private JSONObject detect(Request r) {
        String text = r.get("q") != null ? r.get("q") : r.get("text");
        if (text == null) {
            return obj("error", "Falta el texto");
        }
        return obj("language", mTranslator.detect(text), "text", text);
    }

    // ================================================================== blog (wp-json)

    JSONArray blogPosts(Request r) {
        synchronized (s) {
            String slug = param(r, "slug", "").replaceAll("^/+|/+$", "");
            JSONArray out = new JSONArray();
            // Every matching post is returned, in the store's order and with no paging. The
            // WordPress posts endpoint differs: by default it returns at most 10 posts per page
            // (controlled by per_page and page) and orders them newest first.
            for (JSONObject post : s.blogPosts.values()) {
                if (slug.length() == 0 || slug.equalsIgnoreCase(post.optString("slug"))) {
                    JSONObject sizes = obj("medium_large", obj("source_url", post.optString("image")),
                            "full", obj("source_url", post.optString("image")));
                    JSONObject media = obj("id", post.optLong("id"), "source_url", post.optString("image"),
                            "media_details", obj("sizes", sizes));
                    // This stub always fills _embedded with the featured image. WordPress adds
                    // _embedded only when the request asks for it with _embed.
                    out.put(obj("id", post.optLong("id"), "slug", post.optString("slug"), "date", post.optString("date"),
                            "link", post.optString("link"), "title", obj("rendered", post.optString("title")),
                            "excerpt", obj("rendered", post.optString("excerpt")),
                            "content", obj("rendered", post.optString("content")),
                            "_embedded", obj("wp:featuredmedia", new JSONArray().put(media))));
                }
            }
            return out;
        }
    }

}
