package contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;

/**
 * Asks the user to consent to deleting media the app does not own (API 30 and later): the input is
 * the IntentSender of MediaStore.createDeleteRequest wrapped in an IntentSenderRequest, the output
 * the ActivityResult whose code is RESULT_OK when the user allowed it.
 */
public class DeleteRequestContract extends ActivityResultContract<IntentSenderRequest, ActivityResult> {

	@Override
	public Intent createIntent(Context context, IntentSenderRequest input) {
		return new Intent(ActivityResultContracts.StartIntentSenderForResult.ACTION_INTENT_SENDER_REQUEST)
				.putExtra(ActivityResultContracts.StartIntentSenderForResult.EXTRA_INTENT_SENDER_REQUEST, input);
	}

	@Override
	public ActivityResult parseResult(int resultCode, Intent intent) {
		return new ActivityResult(resultCode, intent);
	}
}
