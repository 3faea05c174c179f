package cyledex.net.synctuneswirelessnew;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Gate screen that stays up until the notification and data-sync foreground-service permissions
 * are held on API levels that need them. It then hands off to StarterActivity.
 */
public class ServicePermissionActivity extends AppCompatActivity {

    private final static String COMPONENT = "Service_Permissions_Activity";

    private static final int REQUEST_CODE_FOREGROUND_SERVICE =1001;

    private static final int REQUEST_CODE_POST_NOTIFICATION=1002;


    boolean postNotificationsPermitted=true;

    boolean foreGroundServicePermitted=true;

    // Set when the user denies a request, so that the resume which follows does not ask again.
    boolean requestDenied=false;


    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_permissions);

    }



    @Override
    protected void onResume() {
        super.onResume();
        checkServicePermissionGranted();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }


    public  void checkServicePermissionGranted() {
        // Both flags are reset on every resume, so a permission revoked in system settings since
        // the last check is found, and requested again unless the user has denied it here.
        postNotificationsPermitted=true;
        foreGroundServicePermitted=true;
        // POST_NOTIFICATIONS is a runtime permission only from API 33; below that its flag stays
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // Permission has not been granted, request it.
                if (!requestDenied) ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_CODE_POST_NOTIFICATION);
                postNotificationsPermitted=false;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.FOREGROUND_SERVICE_DATA_SYNC) != PackageManager.PERMISSION_GRANTED) {
                // Permission has not been granted, request it.
                if (!requestDenied) ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.FOREGROUND_SERVICE_DATA_SYNC }, REQUEST_CODE_FOREGROUND_SERVICE);
                foreGroundServicePermitted=false;
            }
        }

        // True only when no request was issued; otherwise onRequestPermissionsResult makes the
        // decision.
        if (postNotificationsPermitted && foreGroundServicePermitted){
            finishAndStartMain();
        }

    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_FOREGROUND_SERVICE) {
            // An empty grantResults array, which comes from an interrupted request, counts as a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted
                Toast.makeText(this, "FOREGROUND_SERVICE permission granted", Toast.LENGTH_LONG).show();
                foreGroundServicePermitted=true;
            } else {
                // Permission denied
                Toast.makeText(this, "FOREGROUND_SERVICE permission denied", Toast.LENGTH_SHORT).show();
                requestDenied=true;
                foreGroundServicePermitted=false;
            }
        }

        if (requestCode == REQUEST_CODE_POST_NOTIFICATION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted
                Toast.makeText(this, "POST_NOTIFICATION permission granted", Toast.LENGTH_LONG).show();
                postNotificationsPermitted=true;
            } else {
                // Permission denied
                Toast.makeText(this, "POST_NOTIFICATION permission denied", Toast.LENGTH_SHORT).show();
                requestDenied=true;
                postNotificationsPermitted=false;
            }
        }

        // The flag for the other permission keeps the value from the last check, so both must be
        // granted. After a denial this screen stays up until a resume finds both granted, as after
        // the user allows them in the system settings.
        if (postNotificationsPermitted && foreGroundServicePermitted){
            finishAndStartMain();
        }
    }

    private void finishAndStartMain() {
        Intent intent = new Intent(ServicePermissionActivity.this, StarterActivity.class);
// set the new task and clear flags
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

}
