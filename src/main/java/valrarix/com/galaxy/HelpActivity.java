/*
 * Sets up the help screen and draws one random number from 0 to 4 when the activity is created,
 * then on each click of the help_me view loads the FAQ question and answer arrays and logs
 * according to that fixed number.
 */
package valrarix.com.galaxy;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.Random;

public class HelpActivity extends Activity{

    private TextView helpButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        final Random random = new Random();
        // Drawn once per onCreate, so every click on this instance takes the same branch, and a
        // new onCreate draws again.
        final int rand = random.nextInt(5);

        helpButton = findViewById(R.id.help_me);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both arrays are reloaded from resources on each click, and case 1 reads index 0
                // of each, so each array needs at least one entry or that click throws
                // ArrayIndexOutOfBoundsException.
                String[] faqQuestions = getResources().getStringArray(R.array.questions);
                String[] faqAnswers = getResources().getStringArray(R.array.answers);

                switch (rand){
                    case 0:
                        // Logs the same tag and message as the default branch.
                        Log.d("HelpMe", "Default case");
                        break;
                    case 1:
                        // The first answer is logged before its question, both under FAQ_TAG.
                        Log.d("FAQ_TAG", faqAnswers[0]);
                        Log.d("FAQ_TAG", faqQuestions[0]);

                        break;
                    case 2:
                        // Cases 2 to 5 log nothing
                        break;
                    case 3:
                        break;
                    case 4:
                        break;
                    case 5:
                        break;
                    default:
                        Log.d("HelpMe", "Default case");
                        break;
                }
            }
        });
    }
}
