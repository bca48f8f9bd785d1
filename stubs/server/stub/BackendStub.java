package stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubError;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * Stands for the app's REST backend (https://api.backend.example, paths /BrownSugar/api/...,
 * see network/AppService.java): every AppService call the app makes, with its state in memory
 * and the doctors, the GP chat welcome texts and dropdown set 68 read from seed.json.
 * JSON keys are the field names of the app's network_elements classes (Gson).
 * OTPs are printed on stdout ("OTP for <mobile>: 1234"). Calls outside /External/ need the
 * device_id and auth_key headers of a verified patient (401 otherwise).
 * Chat-side messages (GP chat welcome 600, payment 300/301/303, invite 400/401) are published
 * through the PubNub client to the PubNub stand-in, encrypted with the app's cipher key.
 * Channels: patient "pub-<id>" / "prv-<id>", doctor "pub-<id>", one-to-one "o2o-<doctor>-<patient>".
 * For tests that play a doctor (headers device_id / auth_key of a seeded doctor):
 * POST DoctorApp/RequestPayment {PatientDeviceId,Amount,DisplayMessage} -> RequestId,
 * DoctorApp/CancelPayment {RequestId}, DoctorApp/InvitePatient {PhoneNumber} -> InviteId,
 * DoctorApp/AcceptInvite {InviteId}.
 */
public class BackendStub {

    static final String API = "/BrownSugar/api/";
    static final String FILES = "/BrownSugar/files/";
    /** The keys the app's PubnubManager uses. */
    static final String PUB_KEY = "YOUR_PUBNUB_PUBLISH_KEY";
    static final String SUB_KEY = "YOUR_PUBNUB_SUBSCRIBE_KEY";
    static final String CIPHER_KEY = "YOUR_PUBNUB_CIPHER_KEY";
    static final long OTP_MILLIS = 10 * 60 * 1000L;
    private static final Object VOID = new Object();
    private static final Gson GSON = new Gson();
    private static final Set<String> GET_ROUTES = new HashSet<>(Arrays.asList(
            "External/GetAppInfo", "External/GetDoctorPublicProfile", "PatientV4/GetMyProfile",
            "PatientV4/GetMyDoctors", "PatientV4/SearchDoctors", "Doctor/GetPublicProfile",
            "App/GetMyDocuments", "App/GetDropdownEntriesDifferential", "App/GetImage",
            "PatientV4/GetGpChatDoctors", "PatientV4/SendWelcomeMessages"));
    private static final Set<String> POST_ROUTES = new HashSet<>(Arrays.asList(
            "External/PatientSignup", "External/OtpRequest", "External/OtpVerify",
            "PatientV4/SaveProfile", "App/SetPin", "App/ChangePin", "PatientV4/InviteDoctorUsingCode",
            "PatientV4/InviteDoctorUsingDeviceId", "App/Invite", "App/UploadChunkedFile",
            "App/AddToReportSection", "PatientV4/SaveMedicalQuery", "PatientV4/SaveMedicalQuery2",
            "PatientV4/PaymentStarted", "PatientV4/PaymentSucceeded", "PatientV4/PaymentCancelled",
            "patientApp/PaymentFailed", "DoctorApp/RequestPayment", "DoctorApp/CancelPayment",
            "DoctorApp/InvitePatient", "DoctorApp/AcceptInvite"));

    static final class HttpError extends RuntimeException {
        final int status;

        HttpError(int status) {
            super(String.valueOf(status));
            this.status = status;
        }
    }

    /** A seeded doctor; field names are the seed's keys. */
    static final class Doctor {
        String DeviceId, AuthKey, Name, PhoneNumber, Speciality, Age, Gender, Location, Description;
        String[] WorkPlace, AcademicPositions, Education;
        String AppointmentPhoneNumber, InviteCode, ImageColor;
        boolean AcceptingNewPatients, IsGpChatDoctor, Gp;
        long ConsultFee;
        transient String image;
    }

    static final class Patient {
        String mobile, deviceId, authKey, authKeyForMsg, pin;
        String firstName = "", lastName = "", gender = "", city = "", birthDay, image;
        String otp;
        long otpExpires;
        boolean welcomeSent;
        final Map<String, Integer> connections = new LinkedHashMap<>(); // doctor id -> invite id
        final Map<String, JsonObject> documents = new LinkedHashMap<>();
        final List<String> paymentLog = new ArrayList<>();

        String publicChannelName() {
            return "pub-" + deviceId;
        }
    }

    static final class Invite {
        int id, type, status; // type 1 doctor->patient, 3 patient->doctor; status 0 pending, 1 accepted
        String patientDeviceId, patientMobile, doctorId, name, phone;
    }

    static final class Payment {
        int id, amount;
        String doctorId, patientId, status = "pending", gatewayId;
    }

    static final class Upload {
        int total;
        String mime;
        final TreeMap<Integer, byte[]> parts = new TreeMap<>();
    }

    /** One part of UploadChunkedFile, as the app's UploadFileInChunkRequestBody sends it. */
    static final class UploadPart {
        String FileName, MimeType;
        byte[] FileData;
        int PageNumber, TotalPages;
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final Pubnub pubnub;
    private final SecureRandom random = new SecureRandom();

    private final JsonObject appInfo;
    private final Map<String, Doctor> doctors = new LinkedHashMap<>();
    private final List<String> welcomeMessages = new ArrayList<>();
    private final Map<Long, JsonArray> dropdowns = new HashMap<>();

    private final Map<String, Patient> patientsByMobile = new HashMap<>();
    private final Map<String, Patient> patientsById = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final List<Invite> invites = new ArrayList<>();
    private final Map<Integer, Payment> payments = new HashMap<>();
    private final List<JsonObject> medicalQueries = new ArrayList<>();
    private int lastId;
    private long lastMessageMillis;

    /**
     * @param pubnubHostPort host:port of the PubNub stand-in (a dotted IPv4 host, e.g.
     *                       127.0.0.1:8766), where the backend publishes its messages
     */
    public BackendStub(String host, int port, String pubnubHostPort, File seedFile) throws IOException {
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        appInfo = seed.getAsJsonObject("AppInfo");
        for (JsonElement e : seed.getAsJsonArray("Doctors")) {
            Doctor d = GSON.fromJson(e, Doctor.class);
            if (d.ImageColor != null) {
                d.image = "dr_" + d.DeviceId;
                storeFile(d.image, solidJpeg(Color.decode(d.ImageColor)));
            }
            doctors.put(d.DeviceId, d);
        }
        for (JsonElement e : seed.getAsJsonArray("GpChatWelcomeMessages")) welcomeMessages.add(e.getAsString());
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("Dropdowns").entrySet()) {
            long setId = Long.parseLong(e.getKey());
            JsonArray items = new JsonArray();
            for (JsonElement i : e.getValue().getAsJsonArray()) {
                JsonObject item = new JsonObject();
                item.addProperty("DropdownId", setId);
                item.add("Value", i.getAsJsonObject().get("Value"));
                item.add("Name", i.getAsJsonObject().get("Name"));
                items.add(item);
            }
            dropdowns.put(setId, items);
        }

        String pnHost = pubnubHostPort.substring(0, pubnubHostPort.lastIndexOf(':'));
        String pnPort = pubnubHostPort.substring(pubnubHostPort.lastIndexOf(':') + 1);
        int dot = pnHost.lastIndexOf('.');
        pubnub = new Pubnub(PUB_KEY, SUB_KEY, "", CIPHER_KEY, false);
        pubnub.setCacheBusting(false);
        pubnub.setOrigin(pnHost.substring(0, dot));
        pubnub.setDomain(pnHost.substring(dot + 1) + ":" + pnPort);
        pubnub.setUUID("backend");

        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        pubnub.shutdown();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The askadoctor.api value, e.g. http://127.0.0.1:8765 */
    public String getBaseUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + getPort();
    }

    // ------------------------------------------------------------------ transport

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith(FILES) && ex.getRequestMethod().equals("GET")) {
                byte[] bytes;
                synchronized (this) {
                    bytes = files.get(path.substring(FILES.length()));
                }
                if (bytes == null) throw new HttpError(404);
                ex.getResponseHeaders().set("Content-Type", "image/jpeg");
                ex.sendResponseHeaders(200, bytes.length);
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(bytes);
                }
                return;
            }
            if (!path.startsWith(API)) throw new HttpError(404);
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> q = PubnubStub.query(ex.getRequestURI().getRawQuery());
            List<Object[]> outgoing = new ArrayList<>();
            Object result;
            synchronized (this) {
                result = route(ex.getRequestMethod(), path.substring(API.length()), q, body, ex.getRequestHeaders(), outgoing);
            }
            for (Object[] out : outgoing) {
                for (String channel : (String[]) out[1]) {
                    if (!publish(channel, (JsonObject) out[0])) throw new HttpError(502);
                }
            }
            if (result == VOID) PubnubStub.send(ex, 200, "");
            else PubnubStub.send(ex, 200, GSON.toJson(result));
        } catch (HttpError e) {
            PubnubStub.send(ex, e.status, "");
        } catch (JsonParseException | IllegalStateException | NullPointerException
                 | ClassCastException | UnsupportedOperationException | IllegalArgumentException e) {
            PubnubStub.send(ex, 400, "");
        } finally {
            ex.close();
        }
    }

    /** Set by tests only: the route whose next call answers 503, as a backend that is down. */
    public static volatile String failNext;

    private Object route(String method, String route, Map<String, String> q, String body, Headers h,
                         List<Object[]> out) {
        if (route.equals(failNext)) {
            failNext = null;
            throw new HttpError(503);
        }
        boolean get = GET_ROUTES.contains(route);
        if (!get && !POST_ROUTES.contains(route)) throw new HttpError(404);
        if (!method.equals(get ? "GET" : "POST")) throw new HttpError(405);
        JsonObject in = body.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        switch (route) {
            case "External/GetAppInfo":
                return appInfo;
            case "External/PatientSignup":
                return signup(str(in, "mobile_number"));
            case "External/OtpRequest": {
                String mobile = str(in, "mobile_number");
                Patient p = mobile == null ? null : patientsByMobile.get(mobile.trim());
                if (p == null) throw new HttpError(404);
                newOtp(p);
                return VOID;
            }
            case "External/OtpVerify":
                return verify(str(in, "mobile_number"), str(in, "otp"));
            case "External/GetDoctorPublicProfile":
                return doctorInfo(doctorByCode(q.get("InviteCode")));
            case "DoctorApp/RequestPayment":
                return requestPayment(doctor(h), in, out);
            case "DoctorApp/CancelPayment":
                return cancelPayment(doctor(h), in, out);
            case "DoctorApp/InvitePatient":
                return invitePatient(doctor(h), in, out);
            case "DoctorApp/AcceptInvite":
                return acceptInvite(doctor(h), in, out);
            default:
                return patientRoute(route, q, in, patient(h), out);
        }
    }

    private Object patientRoute(String route, Map<String, String> q, JsonObject in, Patient p, List<Object[]> out) {
        switch (route) {
            case "PatientV4/SaveProfile":
                saveProfile(p, in);
                return true;
            case "PatientV4/GetMyProfile":
                return profile(p);
            case "App/SetPin":
                p.pin = pin(str(in, "Pin"));
                return VOID;
            case "App/ChangePin":
                if (p.pin == null || !p.pin.equals(str(in, "OldPin"))) throw new HttpError(403);
                p.pin = pin(str(in, "NewPin"));
                return VOID;
            case "PatientV4/GetMyDoctors":
                return myDoctors(p);
            case "PatientV4/SearchDoctors":
                return search(q.get("searchString"));
            case "Doctor/GetPublicProfile":
                return doctorInfo(doctors.get(q.get("DoctorDeviceId")));
            case "PatientV4/InviteDoctorUsingCode": {
                String code = str(in, "InviteCode");
                Doctor d = code == null ? null : findByCode(code);
                if (d == null) return inviteResponse(0, 1, "No doctor has the invite code " + code);
                return connectOrInvite(p, d, true, out);
            }
            case "PatientV4/InviteDoctorUsingDeviceId": {
                Doctor d = doctors.get(str(in, "TargetDeviceId"));
                if (d == null || d.IsGpChatDoctor) throw new HttpError(404);
                return connectOrInvite(p, d, d.AcceptingNewPatients, out);
            }
            case "App/Invite":
                return inviteByPhone(p, in, out);
            case "App/GetMyDocuments":
                return new ArrayList<>(p.documents.values());
            case "App/GetDropdownEntriesDifferential":
                return dropdown(Long.parseLong(q.get("data")), q.get("oldHash"));
            case "App/UploadChunkedFile":
                return upload(GSON.fromJson(in, UploadPart.class));
            case "App/AddToReportSection":
                return addToReports(p, in);
            case "App/GetImage": {
                byte[] bytes = files.get(q.get("FileName"));
                if (bytes == null) throw new HttpError(404);
                return Base64.getEncoder().encodeToString(bytes);
            }
            case "PatientV4/SaveMedicalQuery": {
                String image = str(in, "ImageName");
                if (image != null && !image.isEmpty() && !files.containsKey(image)) throw new HttpError(404);
                return saveQuery(p, gpChatDoctor(p), in);
            }
            case "PatientV4/SaveMedicalQuery2": {
                Doctor d = doctors.get(str(in, "DoctorDeviceId"));
                if (d == null || !d.Gp) throw new HttpError(404);
                int id = saveQuery(p, d, in);
                if (!p.connections.containsKey(d.DeviceId)) p.connections.put(d.DeviceId, 0);
                return id;
            }
            case "PatientV4/GetGpChatDoctors": {
                List<Map<String, Object>> list = new ArrayList<>();
                for (Doctor d : doctors.values()) {
                    if (!d.Gp) continue;
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("DeviceId", d.DeviceId);
                    m.put("Name", d.Name);
                    m.put("ProfileImageUrl", fileUrl(d.image));
                    m.put("ConsultFee", d.ConsultFee);
                    list.add(m);
                }
                return list;
            }
            case "PatientV4/SendWelcomeMessages": {
                Doctor gp = gpChatDoctor(p);
                if (p.welcomeSent) return 0;
                p.welcomeSent = true;
                for (String text : welcomeMessages) {
                    JsonObject content = new JsonObject();
                    content.addProperty("Data", text);
                    out.add(new Object[]{message(600, gp.DeviceId, p.deviceId, content),
                            new String[]{oneToOne(gp, p), p.publicChannelName()}});
                }
                return welcomeMessages.size();
            }
            case "PatientV4/PaymentStarted": {
                Payment pay = payment(p, str(in, "RequestId"));
                p.paymentLog.add("started " + pay.id);
                return pay.status.equals("pending");
            }
            case "PatientV4/PaymentSucceeded": {
                Payment pay = payment(p, str(in, "RequestId"));
                p.paymentLog.add("succeeded " + pay.id + " " + str(in, "ResponseCode"));
                if (pay.status.equals("cancelled")) throw new HttpError(409);
                if (pay.status.equals("pending")) {
                    pay.status = "paid";
                    pay.gatewayId = str(in, "ResponseCode");
                    Doctor d = doctors.get(pay.doctorId);
                    JsonObject content = new JsonObject();
                    content.addProperty("RequestId", pay.id);
                    content.addProperty("Amount", pay.amount);
                    content.addProperty("DisplayMessage", "Paid INR " + pay.amount);
                    out.add(new Object[]{message(301, p.deviceId, d.DeviceId, content),
                            new String[]{oneToOne(d, p), "pub-" + d.DeviceId, p.publicChannelName()}});
                }
                return VOID;
            }
            case "PatientV4/PaymentCancelled": {
                Payment pay = payment(p, str(in, "RequestId"));
                p.paymentLog.add("cancelled " + pay.id + " " + str(in, "ResponseCode") + " " + str(in, "ResponseMessage"));
                return VOID;
            }
            case "patientApp/PaymentFailed":
                p.paymentLog.add("failed " + str(in, "RequestId") + " " + str(in, "ResponseCode"));
                return VOID;
            default:
                throw new HttpError(404);
        }
    }

    // ------------------------------------------------------------------ patients

    private Object signup(String mobile) {
        if (mobile == null || !mobile.trim().matches("\\+?[0-9]{6,15}")) throw new HttpError(400);
        mobile = mobile.trim();
        for (Doctor d : doctors.values()) {
            if (samePhone(d.PhoneNumber, mobile)) throw new HttpError(417);
        }
        if (patientsByMobile.containsKey(mobile)) throw new HttpError(409);
        Patient p = new Patient();
        p.mobile = mobile;
        p.deviceId = "pat-" + hex(8);
        p.authKeyForMsg = hex(16);
        for (Doctor d : doctors.values()) {
            if (d.IsGpChatDoctor) p.connections.put(d.DeviceId, 0);
        }
        patientsByMobile.put(mobile, p);
        patientsById.put(p.deviceId, p);
        newOtp(p);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("device_id", p.deviceId);
        return m;
    }

    private void newOtp(Patient p) {
        p.otp = String.format("%04d", random.nextInt(10000));
        p.otpExpires = System.currentTimeMillis() + OTP_MILLIS;
        System.out.println("OTP for " + p.mobile + ": " + p.otp);
        System.out.flush();
    }

    private Object verify(String mobile, String otp) {
        Patient p = mobile == null ? null : patientsByMobile.get(mobile.trim());
        if (p == null) throw new HttpError(404);
        if (p.otp == null || System.currentTimeMillis() > p.otpExpires) throw new HttpError(410);
        if (!p.otp.equals(otp == null ? null : otp.trim())) throw new HttpError(401);
        p.otp = null;
        p.authKey = hex(16);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("device_id", p.deviceId);
        m.put("auth_key", p.authKey);
        m.put("auth_key_for_msg", p.authKeyForMsg);
        m.put("verified", true);
        m.put("PrivateChannel", "prv-" + p.deviceId);
        m.put("PublicChannel", p.publicChannelName());
        m.put("Pin", p.pin);
        return m;
    }

    private Patient patient(Headers h) {
        Patient p = patientsById.get(h.getFirst("device_id"));
        if (p == null || p.authKey == null || !p.authKey.equals(h.getFirst("auth_key"))) throw new HttpError(401);
        return p;
    }

    private Doctor doctor(Headers h) {
        Doctor d = doctors.get(h.getFirst("device_id"));
        if (d == null || d.AuthKey == null || !d.AuthKey.equals(h.getFirst("auth_key"))) throw new HttpError(401);
        return d;
    }

    private static String pin(String pin) {
        if (pin == null || !pin.matches("[0-9]{4}")) throw new HttpError(400);
        return pin;
    }

    private void saveProfile(Patient p, JsonObject in) {
        String birthDay = in.has("BirthDay") ? birthDay(in.get("BirthDay")) : p.birthDay;
        byte[] image = null;
        String imageData = str(in, "ImageData");
        if (imageData != null && !imageData.isEmpty()) {
            image = Base64.getMimeDecoder().decode(imageData);
        }
        if (in.has("FirstName")) p.firstName = str(in, "FirstName");
        if (in.has("LastName")) p.lastName = str(in, "LastName");
        if (in.has("Gender")) p.gender = str(in, "Gender");
        if (in.has("City")) p.city = str(in, "City");
        p.birthDay = birthDay;
        if (image != null) {
            p.image = "pat_" + p.deviceId + "_" + (++lastId);
            storeFile(p.image, image);
        }
    }

    /**
     * BirthDay arrives as Gson's default Date text in the device zone (e.g. "May 14, 1990,
     * 5:30:00 AM"), or as yyyy-MM-dd... text. A midnight-GMT instant (DateTime.parseDateYMD)
     * keeps its GMT date; any other instant gives the local date.
     */
    static String birthDay(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        String s = e.getAsString().trim();
        if (s.matches("\\d{4}-\\d{2}-\\d{2}.*")) return s.substring(0, 10);
        Date date = null;
        for (String text : new String[]{s, s.replace('\u202f', ' '), s.replace(" AM", "\u202fAM").replace(" PM", "\u202fPM")}) {
            try {
                date = GSON.fromJson(new JsonPrimitive(text), Date.class);
                if (date != null) break;
            } catch (JsonParseException ignored) {
            }
        }
        if (date == null) throw new HttpError(400);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        if (date.getTime() % 86400000L == 0) f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(date);
    }

    private Object profile(Patient p) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("FirstName", p.firstName);
        m.put("LastName", p.lastName);
        m.put("Gender", p.gender);
        m.put("City", p.city);
        m.put("ProfileImageUrl", fileUrl(p.image));
        m.put("BirthDay", p.birthDay == null ? null : p.birthDay + "T00:00:00");
        m.put("ImageData", p.image == null ? null : Base64.getEncoder().encodeToString(files.get(p.image)));
        return m;
    }

    // ------------------------------------------------------------------ doctors and invites

    private Doctor findByCode(String code) {
        for (Doctor d : doctors.values()) {
            if (d.InviteCode != null && d.InviteCode.equalsIgnoreCase(code.trim())) return d;
        }
        return null;
    }

    private Doctor doctorByCode(String code) {
        Doctor d = code == null ? null : findByCode(code);
        if (d == null) throw new HttpError(404);
        return d;
    }

    private Doctor gpChatDoctor(Patient p) {
        for (String id : p.connections.keySet()) {
            if (doctors.get(id).IsGpChatDoctor) return doctors.get(id);
        }
        throw new HttpError(404);
    }

    private Object doctorInfo(Doctor d) {
        if (d == null) throw new HttpError(404);
        int patients = 0;
        for (Patient p : patientsById.values()) {
            if (p.connections.containsKey(d.DeviceId)) patients++;
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("Name", d.Name);
        m.put("Location", d.Location);
        m.put("Description", d.Description);
        m.put("PatientCount", String.valueOf(patients));
        m.put("AppointmentPhoneNumber", d.AppointmentPhoneNumber);
        m.put("ImageData", d.image == null ? "" : Base64.getEncoder().encodeToString(files.get(d.image)));
        m.put("WorkPlace", d.WorkPlace);
        m.put("AcademicPositions", d.AcademicPositions);
        m.put("Education", d.Education);
        m.put("Speciality", d.Speciality);
        m.put("InviteLinkForPatient", d.InviteCode == null ? null : getBaseUrl() + "/BrownSugar/invite?inviteCode=" + d.InviteCode);
        return m;
    }

    private Map<String, Object> connectedUser(Doctor d, Patient p) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("Name", d.Name);
        m.put("PhoneNumber", d.PhoneNumber);
        m.put("device_id", d.DeviceId);
        m.put("UserType", 3);
        m.put("Speciality", d.Speciality);
        m.put("location", d.Location);
        m.put("Age", d.Age);
        m.put("Gender", d.Gender);
        m.put("PublicChannel", "pub-" + d.DeviceId);
        if (p != null) m.put("OneToOneChannel", oneToOne(d, p));
        m.put("ProfileImagePath", d.image);
        m.put("ProfileImageUrl", fileUrl(d.image));
        m.put("IsGpChatDoctor", d.IsGpChatDoctor);
        m.put("InviteCode", d.InviteCode);
        m.put("AcceptingNewPatients", d.AcceptingNewPatients);
        return m;
    }

    private Object myDoctors(Patient p) {
        List<Object> connections = new ArrayList<>();
        for (String id : p.connections.keySet()) connections.add(connectedUser(doctors.get(id), p));
        List<Object> fromMe = new ArrayList<>();
        List<Object> forMe = new ArrayList<>();
        for (Invite i : invites) {
            if (i.status != 0) continue;
            boolean mine = i.type == 3 && p.deviceId.equals(i.patientDeviceId);
            boolean forPatient = i.type == 1 && samePhone(i.patientMobile, p.mobile);
            if (!mine && !forPatient) continue;
            Doctor d = i.doctorId == null ? null : doctors.get(i.doctorId);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("Id", i.id);
            m.put("Name", d == null ? i.name : d.Name);
            m.put("PhoneNumber", d == null ? i.phone : d.PhoneNumber);
            m.put("InviteType", i.type);
            m.put("Status", i.status);
            m.put("ProfileImagePath", d == null ? null : d.image);
            (mine ? fromMe : forMe).add(m);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("Connections", connections);
        m.put("PendingInvitesFromMe", fromMe);
        m.put("PendingInvitesForMe", forMe);
        return m;
    }

    private Object search(String text) {
        String needle = text == null ? "" : text.trim().toLowerCase();
        List<Object> list = new ArrayList<>();
        for (Doctor d : doctors.values()) {
            if (d.IsGpChatDoctor) continue;
            String hay = (d.Name + " " + d.Speciality + " " + d.Location + " " + d.PhoneNumber).toLowerCase();
            if (hay.contains(needle)) list.add(connectedUser(d, null));
        }
        return list;
    }

    private static Map<String, Object> inviteResponse(int inviteId, int code, String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("InviteId", inviteId);
        m.put("ResponseCode", code);
        m.put("ResponseMessage", message);
        return m;
    }

    /**
     * Connects at once when accept is true, and tells the patient's app with a 401 as AcceptInvite
     * does; otherwise leaves a pending invite for the doctor.
     */
    private Object connectOrInvite(Patient p, Doctor d, boolean accept, List<Object[]> out) {
        if (p.connections.containsKey(d.DeviceId)) {
            return inviteResponse(p.connections.get(d.DeviceId), 0, "You are already connected to Dr. " + d.Name);
        }
        Invite i = null;
        for (Invite x : invites) {
            if (x.type == 3 && x.status == 0 && p.deviceId.equals(x.patientDeviceId) && d.DeviceId.equals(x.doctorId)) i = x;
        }
        if (i != null && !accept) return inviteResponse(i.id, 0, "Your invite to Dr. " + d.Name + " is pending");
        if (i == null) i = newInvite(3, p, d.DeviceId, d.Name, d.PhoneNumber);
        if (!accept) return inviteResponse(i.id, 0, "Invite sent to Dr. " + d.Name);
        connect(d, p, i, out);
        return inviteResponse(i.id, 0, "You are now connected to Dr. " + d.Name);
    }

    private Object inviteByPhone(Patient p, JsonObject in, List<Object[]> out) {
        String phone = str(in, "PhoneNumber");
        String name = str(in, "Name");
        if (phone == null || digits(phone).length() < 6) throw new HttpError(400);
        if (in.has("InviteType") && in.get("InviteType").getAsInt() != 3) throw new HttpError(400);
        for (Doctor d : doctors.values()) {
            if (samePhone(d.PhoneNumber, phone) && !d.IsGpChatDoctor) return connectOrInvite(p, d, d.AcceptingNewPatients, out);
        }
        for (Invite i : invites) {
            if (i.type == 3 && i.status == 0 && p.deviceId.equals(i.patientDeviceId) && samePhone(i.phone, phone)) {
                return inviteResponse(i.id, 0, "Your invite to " + i.name + " is pending");
            }
        }
        Invite i = newInvite(3, p, null, name, phone);
        return inviteResponse(i.id, 0, "Invite sent to " + name);
    }

    private Invite newInvite(int type, Patient p, String doctorId, String name, String phone) {
        Invite i = new Invite();
        i.id = ++lastId;
        i.type = type;
        i.patientDeviceId = p == null ? null : p.deviceId;
        i.doctorId = doctorId;
        i.name = name;
        i.phone = phone;
        invites.add(i);
        return i;
    }

    // ------------------------------------------------------------------ documents and files

    private Object dropdown(long setId, String oldHash) {
        JsonArray items = dropdowns.get(setId);
        if (items == null) throw new HttpError(404);
        String hash = sha1(items.toString());
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("Key", hash);
        m.put("Value", hash.equals(oldHash) ? new JsonArray() : items);
        return m;
    }

    private Object upload(UploadPart part) {
        if (part.FileName == null || !part.FileName.matches("[A-Za-z0-9._-]{1,128}") || part.FileData == null
                || part.TotalPages < 1 || part.PageNumber < 1 || part.PageNumber > part.TotalPages) {
            throw new HttpError(400);
        }
        Upload u = uploads.get(part.FileName);
        if (u == null || u.total != part.TotalPages) {
            u = new Upload();
            u.total = part.TotalPages;
            uploads.put(part.FileName, u);
        }
        u.mime = part.MimeType;
        u.parts.put(part.PageNumber, part.FileData);
        if (u.parts.size() == u.total) {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (byte[] b : u.parts.values()) all.write(b, 0, b.length);
            storeFile(part.FileName, all.toByteArray());
            uploads.remove(part.FileName);
        }
        return part.FileName;
    }

    private Object addToReports(Patient p, JsonObject in) {
        String name = str(in, "FileName");
        if (name == null || !files.containsKey(name)) throw new HttpError(404);
        String recordDate = str(in, "RecordDate");
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        f.setLenient(false);
        try {
            f.parse(recordDate);
        } catch (ParseException | NullPointerException e) {
            throw new HttpError(400);
        }
        JsonObject doc = new JsonObject();
        doc.addProperty("FileName", name);
        doc.addProperty("HumanisedFileName", str(in, "HumanisedFileName"));
        doc.addProperty("MimeType", str(in, "MimeType"));
        doc.addProperty("RecordDate", recordDate.substring(0, 10) + "T00:00:00");
        doc.addProperty("Notes", str(in, "Notes"));
        doc.addProperty("Category", in.has("Category") ? in.get("Category").getAsLong() : 0);
        doc.addProperty("Deleted", false);
        doc.addProperty("Size", in.has("Size") && in.get("Size").getAsLong() > 0 ? in.get("Size").getAsLong() : files.get(name).length);
        p.documents.put(name, doc);
        JsonObject reply = doc.deepCopy();
        reply.remove("Size");
        reply.addProperty("DocumentPath", name);
        return reply;
    }

    private int saveQuery(Patient p, Doctor d, JsonObject in) {
        String text = str(in, "MedicalQuery");
        if (text == null || text.trim().isEmpty()) throw new HttpError(400);
        JsonObject mq = in.deepCopy();
        mq.addProperty("Id", ++lastId);
        mq.addProperty("PatientDeviceId", p.deviceId);
        mq.addProperty("DoctorDeviceId", d.DeviceId);
        medicalQueries.add(mq);
        return lastId;
    }

    private void storeFile(String name, byte[] bytes) {
        files.put(name, bytes);
        files.put(name + "_tn", thumbnail(bytes));
    }

    /** A JPEG at most 160 px on its longer side, or a copy when the bytes are not an image. */
    static byte[] thumbnail(byte[] bytes) {
        try {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(bytes));
            if (src == null) return bytes.clone();
            double scale = Math.min(1.0, 160.0 / Math.max(src.getWidth(), src.getHeight()));
            int w = Math.max(1, (int) Math.round(src.getWidth() * scale));
            int h = Math.max(1, (int) Math.round(src.getHeight() * scale));
            BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = dst.createGraphics();
            g.drawImage(src, 0, 0, w, h, Color.WHITE, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(dst, "jpg", out);
            return out.toByteArray();
        } catch (IOException | RuntimeException e) {
            return bytes.clone();
        }
    }

    /** A plain one-colour JPEG, the doctors' placeholder profile picture. */
    static byte[] solidJpeg(Color color) throws IOException {
        BufferedImage img = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 240, 240);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    private String fileUrl(String name) {
        return name == null ? null : getBaseUrl() + FILES + name;
    }

    // ------------------------------------------------------------------ payments and doctor side

    private Payment payment(Patient p, String requestId) {
        Payment pay = requestId == null ? null : payments.get(Integer.valueOf(requestId.trim()));
        if (pay == null || !pay.patientId.equals(p.deviceId)) throw new HttpError(404);
        return pay;
    }

    private Object requestPayment(Doctor d, JsonObject in, List<Object[]> out) {
        Patient p = patientsById.get(str(in, "PatientDeviceId"));
        if (p == null || !p.connections.containsKey(d.DeviceId)) throw new HttpError(404);
        int amount = in.get("Amount").getAsInt();
        if (amount <= 0) throw new HttpError(400);
        Payment pay = new Payment();
        pay.id = ++lastId;
        pay.amount = amount;
        pay.doctorId = d.DeviceId;
        pay.patientId = p.deviceId;
        payments.put(pay.id, pay);
        JsonObject content = new JsonObject();
        content.addProperty("RequestId", pay.id);
        content.addProperty("Amount", amount);
        String text = str(in, "DisplayMessage");
        content.addProperty("DisplayMessage", text != null ? text : "Consultation fee INR " + amount);
        out.add(new Object[]{message(300, d.DeviceId, p.deviceId, content),
                new String[]{p.publicChannelName(), oneToOne(d, p)}});
        return pay.id;
    }

    private Object cancelPayment(Doctor d, JsonObject in, List<Object[]> out) {
        Payment pay = payments.get(in.get("RequestId").getAsInt());
        if (pay == null || !pay.doctorId.equals(d.DeviceId)) throw new HttpError(404);
        if (pay.status.equals("paid")) throw new HttpError(409);
        if (pay.status.equals("pending")) {
            pay.status = "cancelled";
            Patient p = patientsById.get(pay.patientId);
            JsonObject content = new JsonObject();
            content.addProperty("RequestId", pay.id);
            content.addProperty("DisplayMessage", "Payment request cancelled");
            out.add(new Object[]{message(303, d.DeviceId, p.deviceId, content),
                    new String[]{p.publicChannelName(), oneToOne(d, p)}});
        }
        return true;
    }

    private Object invitePatient(Doctor d, JsonObject in, List<Object[]> out) {
        String phone = str(in, "PhoneNumber");
        if (phone == null || digits(phone).length() < 6) throw new HttpError(400);
        Patient p = null;
        for (Patient x : patientsById.values()) {
            if (samePhone(x.mobile, phone)) p = x;
        }
        if (p != null && p.connections.containsKey(d.DeviceId)) throw new HttpError(409);
        for (Invite i : invites) {
            if (i.type == 1 && i.status == 0 && d.DeviceId.equals(i.doctorId) && samePhone(i.patientMobile, phone)) return i.id;
        }
        Invite i = newInvite(1, null, d.DeviceId, d.Name, d.PhoneNumber);
        i.patientMobile = phone;
        if (p != null) {
            JsonObject content = new JsonObject();
            content.addProperty("inviteId", String.valueOf(i.id));
            content.addProperty("displayText", "Dr. " + d.Name + " invited you to connect");
            out.add(new Object[]{message(400, null, p.deviceId, content), new String[]{"prv-" + p.deviceId}});
        }
        return i.id;
    }

    private Object acceptInvite(Doctor d, JsonObject in, List<Object[]> out) {
        int id = in.get("InviteId").getAsInt();
        for (Invite i : invites) {
            if (i.id != id) continue;
            if (i.type != 3 || !d.DeviceId.equals(i.doctorId)) throw new HttpError(404);
            if (i.status != 0) return false;
            connect(d, patientsById.get(i.patientDeviceId), i, out);
            return true;
        }
        throw new HttpError(404);
    }

    /** Accepts the invite and publishes 401, which makes the patient's app reload its doctors. */
    private void connect(Doctor d, Patient p, Invite i, List<Object[]> out) {
        i.status = 1;
        p.connections.put(d.DeviceId, i.id);
        JsonObject content = new JsonObject();
        content.addProperty("inviteId", String.valueOf(i.id));
        content.addProperty("displayText", "Dr. " + d.Name + " accepted your invite");
        out.add(new Object[]{message(401, null, p.deviceId, content), new String[]{"prv-" + p.deviceId}});
    }

    // ------------------------------------------------------------------ PubNub messages

    private static String oneToOne(Doctor d, Patient p) {
        return "o2o-" + d.DeviceId + "-" + p.deviceId;
    }

    /** The message envelope PubnubManager.processIncomingMessage reads. */
    private JsonObject message(int type, String from, String to, JsonObject content) {
        lastMessageMillis = Math.max(lastMessageMillis + 1, System.currentTimeMillis());
        JsonObject m = new JsonObject();
        m.addProperty("MessageType", type);
        m.addProperty("FromDeviceId", from);
        m.addProperty("ToDeviceId", to);
        m.addProperty("DisplayForSender", true);
        m.addProperty("DisplayForRecipient", true);
        m.addProperty("Timestamp", lastMessageMillis);
        m.add("Content", content);
        return m;
    }

    /** Publishes through the PubNub client (which encrypts with the cipher key) and waits. */
    private boolean publish(String channel, JsonObject message) {
        JSONObject json;
        try {
            json = new JSONObject(message.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        final CountDownLatch latch = new CountDownLatch(1);
        final boolean[] ok = {false};
        pubnub.publish(channel, json, true, new Callback() {
            @Override
            public void successCallback(String ch, Object reply) {
                ok[0] = true;
                latch.countDown();
            }

            @Override
            public void errorCallback(String ch, PubnubError error) {
                System.err.println("publish to " + ch + " failed: " + error);
                latch.countDown();
            }
        });
        try {
            latch.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return ok[0];
    }

    // ------------------------------------------------------------------ helpers

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("[^0-9]", "");
    }

    /** Same number when the last 10 digits agree (country prefixes and spaces ignored). */
    static boolean samePhone(String a, String b) {
        String x = digits(a), y = digits(b);
        if (x.isEmpty() || y.isEmpty()) return false;
        x = x.length() > 10 ? x.substring(x.length() - 10) : x;
        y = y.length() > 10 ? y.substring(y.length() - 10) : y;
        return x.equals(y);
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static String sha1(String text) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                s.append(String.format("%02x", x));
            }
            return s.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
