/*
 * Checks images with the Cloud Vision safe-search feature. prepareAnnotationRequest builds a
 * Vision client whose requests carry the app's package name and signing certificate, wraps the
 * image bytes in a single-image safe-search request and returns it unexecuted. The caller runs
 * that request and passes the response to isBad for a verdict or to convertResponseToString for a
 * readable summary. Both readers look only at the first response, matching the single image that
 * is sent.
 */
package mibelio.chatapplib.tool;

import android.app.Activity;
import android.util.Log;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.vision.v1.Vision;
import com.google.api.services.vision.v1.VisionRequest;
import com.google.api.services.vision.v1.VisionRequestInitializer;
import com.google.api.services.vision.v1.model.AnnotateImageRequest;
import com.google.api.services.vision.v1.model.AnnotateImageResponse;
import com.google.api.services.vision.v1.model.BatchAnnotateImagesRequest;
import com.google.api.services.vision.v1.model.BatchAnnotateImagesResponse;
import com.google.api.services.vision.v1.model.Feature;
import com.google.api.services.vision.v1.model.Image;
import com.google.api.services.vision.v1.model.SafeSearchAnnotation;

import java.io.IOException;
import java.util.ArrayList;

public class RestrictionImage {
    private static final String CLOUD_VISION_API_KEY_PART1 = "YOUR_CLOUD_VISION_API_KEY_PART1";
    private static final String CLOUD_VISION_API_KEY_PART2 = "YOUR_CLOUD_VISION_API_KEY_PART2";
    private static final String TAG = "IMAGE";
    private static final String ANDROID_CERT_HEADER = "X-Android-Cert";
    private static final String ANDROID_PACKAGE_HEADER = "X-Android-Package";
    /** Vision service root URL; runs and tests point it at a local server. */
    public static String rootUrl = Vision.DEFAULT_ROOT_URL;

    public static Vision.Images.Annotate prepareAnnotationRequest(final byte[] imageBytes, final Activity activity) throws IOException {
        final HttpTransport httpTransport = new NetHttpTransport();
        final JsonFactory jsonFactory = GsonFactory.getDefaultInstance();

        // The two key constants are joined into the API key the initializer attaches to every
        // request built by this client.
        VisionRequestInitializer requestInitializer =
                new VisionRequestInitializer(CLOUD_VISION_API_KEY_PART1 + CLOUD_VISION_API_KEY_PART2) {
                    /**
                     * Adds the package name and the signing certificate to the HTTP headers.
                     */
                    @Override
                    protected void initializeVisionRequest(VisionRequest<?> visionRequest)
                            throws IOException {
                        super.initializeVisionRequest(visionRequest);

                        String packageName = activity.getPackageName();
                        visionRequest.getRequestHeaders().set(ANDROID_PACKAGE_HEADER, packageName);

                        // Computed for each request from the Activity passed to
                        // prepareAnnotationRequest; this initializer holds on to that Activity for
                        // as long as the client is kept.
                        String sig = PackageManagerUtils.getSignature(activity.getPackageManager(), packageName);

                        visionRequest.getRequestHeaders().set(ANDROID_CERT_HEADER, sig);
                    }
                };

        // No HttpRequestInitializer is passed, so all per-request setup comes from the Vision
        // initializer above.
        Vision.Builder builder = new Vision.Builder(httpTransport, jsonFactory, null);
        builder.setVisionRequestInitializer(requestInitializer);
        // Reads the static rootUrl at build time, so changing it affects only clients built
        // afterwards.
        builder.setRootUrl(rootUrl);

        Vision vision = builder.build();

        BatchAnnotateImagesRequest batchAnnotateImagesRequest = new BatchAnnotateImagesRequest();
        // Double-brace initialisation: each list is an anonymous ArrayList subclass filled in its
        // initializer block, here with one request holding the image and one feature.
        batchAnnotateImagesRequest.setRequests(new ArrayList<AnnotateImageRequest>() {{
            AnnotateImageRequest annotateImageRequest = new AnnotateImageRequest();

            // Add the image
            Image base64EncodedImage = new Image();

            // Base64 encode the image bytes
            base64EncodedImage.encodeContent(imageBytes);
            annotateImageRequest.setImage(base64EncodedImage);

            // add the features we want
            annotateImageRequest.setFeatures(new ArrayList<Feature>() {{
                Feature safeSearchDetection = new Feature();
                safeSearchDetection.setType("SAFE_SEARCH_DETECTION");
                add(safeSearchDetection);
            }});

            // Add the list of one thing to the request
            add(annotateImageRequest);
        }});

        Vision.Images.Annotate annotateRequest = vision.images().annotate(batchAnnotateImagesRequest);
        // The request body is sent uncompressed.
        annotateRequest.setDisableGZipContent(true);
        Log.d(TAG, "created Cloud Vision request object, sending request");

        return annotateRequest;
    }

    /**
     * Likelihoods are compared as strings. Adult content counts from LIKELY up, violence and
     * medical only at VERY_LIKELY, and spoof and racy are ignored. An image the service could not
     * rate (no annotation, e.g. an error for that image) counts as bad.
     */
    public static boolean isBad(final BatchAnnotateImagesResponse batchResponse) {
        // Only the first response is read, matching the single image that prepareAnnotationRequest
        // sends.
        SafeSearchAnnotation annotation = batchResponse.getResponses().get(0).getSafeSearchAnnotation();
        if (annotation == null) return true;

        // Example: adult POSSIBLE, violence LIKELY and medical UNLIKELY give false; adult LIKELY
        // alone gives true.
        if(annotation.getAdult().equals("LIKELY") || annotation.getAdult().equals("VERY_LIKELY")){
            return true;
        } else if(annotation.getViolence().equals("VERY_LIKELY")){
            return true;
        } else if(annotation.getMedical().equals("VERY_LIKELY")){
            return true;
        } else{
            return false;
        }
    }

    public static String convertResponseToString(BatchAnnotateImagesResponse batchResponse) {

        String message;
        SafeSearchAnnotation annotation = batchResponse.getResponses()
                .get(0).getSafeSearchAnnotation();
        // Without an annotation, the summary is the first response's error: "error: " followed by
        // its string form and a newline.
        if (annotation == null) return "error: " + batchResponse.getResponses().get(0).getError() + "\n";
        // Spoof is listed here though isBad ignores it; racy appears in neither.
        message = String.format("adult: %s\nmedical: %s\nspoofed: %s\nviolence: %s\n",
                annotation.getAdult(),
                annotation.getMedical(),
                annotation.getSpoof(),
                annotation.getViolence());

        return message;
    }
}
