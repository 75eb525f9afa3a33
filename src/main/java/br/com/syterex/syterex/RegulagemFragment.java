/*
 * Calculates a test weight from width, rate and speed fields, and can fill the speed field from a
 * GPS measurement. onCreateView finds the views and then wires the listeners. From then on, the
 * GPS listener, a one-second accuracy timer and, after the measure button is tapped, a one-second
 * sampling timer and a progress thread all share the latest fix and a set of volatile flags. The
 * accuracy timer sets hasPrecisaoMinima, and each fix enables the button from it. The sampling
 * timer sets hasVelocidade once ten samples are averaged, and the next fix writes that average
 * into the speed field and raises hasUpdate for the progress thread. Speed and time in seconds are
 * kept tied, each being 360 divided by the other.
 */
package br.com.syterex.syterex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Timer;
import java.util.TimerTask;

public  class RegulagemFragment extends Fragment {

    private TextView pesoTesteTextView;
    private EditText larguraEditText;
    private EditText taxaEditText;
    private EditText velocidadeEditText;
    private EditText tempoSegundosEditText;
    private Button calcularButton;
    private Button medirVelocidadeButton;
    private LinearLayout respostaLinearLayout;
    private ProgressBar velocidadeProgressBar;
    /**
     * Latest GPS fix, written by the location listener and read by the accuracy and sampling
     * timers; it is null until the first fix arrives.
     */
    private Location local = null;

    LocationListener locationListener;
    LocationManager locationManager;

    /**
     * Set by the accuracy timer when the signal counter reaches 5 and cleared when it reaches -5;
     * the listener enables or disables the measure button from it on each fix.
     */
    private volatile boolean hasPrecisaoMinima = false;
    /**
     * Set by the sampling timer when ten samples have been averaged into velocidade; the next fix
     * consumes the average and clears this flag.
     */
    private volatile boolean hasVelocidade = false;
    /**
     * True while a measurement is running; it stops a second tap from starting another one and
     * makes each fix show the instant speed.
     */
    private volatile boolean hasTimerVelocidade = false;

    private Timer timerVelocidade;
    private TimerTask timerTaskVelocidade;
    private Timer timerGps;

    /**
     * Raised by the listener after it writes the average, so the progress thread can fill the bar
     * and exit; that thread clears it again.
     */
    private volatile boolean hasUpdate = false;

    /**
     * Averaged speed in km/h from the last completed measurement.
     */
    private double velocidade = 0;

    /**
     * Signal counter kept within -5..5: each tick adds 1 if accuracy is under acuraciaDesejada and
     * subtracts 1 if it is over; an accuracy exactly equal to it leaves the counter unchanged.
     */
    private int qualidadeSinal = 0;
    /**
     * Number of samples taken in the current measurement, from 0 to 10; the progress thread reads
     * it to move the bar.
     */
    private int vezesVelocidade = 0;

    /**
     * Accuracy threshold in metres, as Location.getAccuracy reports it, used by both timers.
     */
    private int acuraciaDesejada = 6;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_regulagem, container, false);

        pesoTesteTextView = view.findViewById(R.id.peso_teste_TextView);
        medirVelocidadeButton = view.findViewById(R.id.medir_velocidade_Button);
        calcularButton = view.findViewById(R.id.calcular_Button);
        larguraEditText = view.findViewById(R.id.largura_editText);
        taxaEditText = view.findViewById(R.id.taxa_editText);
        velocidadeEditText = view.findViewById(R.id.velocidade_editText);
        tempoSegundosEditText = view.findViewById(R.id.tempoSegundos_editText);
        respostaLinearLayout = view.findViewById(R.id.resposta_LinearLayout);
        velocidadeProgressBar = view.findViewById(R.id.velocidade_progressBar);

        // Each setup step needs the views found above, and setGPS also creates the locationManager
        // that onPause and onResume use.
        setBotaoOK();
        listenersEditText();
        setGPS();
        setVelocidade();
        atualizarTempoVelocidade();
        setVelocidadeProgressBar();

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops fixes while the fragment is paused; onResume asks for them again.
        locationManager.removeUpdates(locationListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The timers belong to this view; onCreateView starts new ones.
        timerGps.cancel();
        if (timerVelocidade != null) timerVelocidade.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (locationManager != null) {
                // Requests one fix per second at any distance, delivered to the same listener that
                // setGPS created.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
            }
        } catch (SecurityException ex) {
            Log.e("Erro GPS Regulagem", "Sem permissão");
        }
    }

    private void setBotaoOK() {
        calcularButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A time still being typed has not set the speed yet, as losing focus would.
                if (tempoSegundosEditText.hasFocus()) setEditTextVelocidade();
                // The weight uses only these three fields, and if any is empty nothing happens.
                if (!(taxaEditText.getText().toString().length() == 0)
                        && !(larguraEditText.getText().toString().length() == 0)
                        && !(velocidadeEditText.getText().toString().length() == 0)) {
                    double taxaFixaDouble = Double.valueOf(taxaEditText.getText().toString());
                    // Weight = width × speed × rate × 0.925 / 300; for example, width 10, speed 6
                    // and rate 100 give 6000 × 0.925 / 300 = 18.5, which shows as 18.500 after
                    // half-even rounding to three places.
                    double pesoTesteDouble = (((Double.valueOf(larguraEditText.getText().toString())
                            * Double.valueOf(velocidadeEditText.getText().toString()))
                            * taxaFixaDouble) * 0.925) / 300;
                    String pesoTesteString = BigDecimal.valueOf(pesoTesteDouble)
                            .setScale(3, RoundingMode.HALF_EVEN).toPlainString();
                    pesoTesteTextView.setText(pesoTesteString);
                    respostaLinearLayout.setVisibility(View.VISIBLE);
                    // Rewriting the time from the speed, and then the speed from the time, leaves
                    // both fields in the 360 / x form after each calculation.
                    setEditTextTempo();
                    setEditTextVelocidade();
                    hideSoftKeyboard(getActivity());
                }
            }
        });

    }

    private void atualizarTempoVelocidade() {
        velocidadeEditText.addTextChangedListener(new TextWatcher() {
            boolean isEditing;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Guards against re-entry while this watcher is writing the time field.
                if (isEditing) return;
                isEditing = true;
                String tempo = "";
                if (!(s == null) && !(s.toString().equals(""))) {
                    double velocidadeInicial = Double.valueOf(s.toString());
                    // A speed of 0.01 or less leaves the time empty rather than dividing by a
                    // near-zero value; a speed of 6 gives 360 / 6 = 60.0 seconds.
                    if (velocidadeInicial > 0.01) {
                        tempo = String.valueOf(360 / velocidadeInicial);
                    }
                }
                tempoSegundosEditText.setText(tempo);
                isEditing = false;
            }
        });

        tempoSegundosEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, boolean hasFocus) {
                // This runs both on gaining and on losing focus, so leaving the field turns a
                // typed time into a speed; that change fires the speed watcher, which writes the
                // time again.
                setEditTextVelocidade();
                if (hasFocus) {
                    ((EditText) v).selectAll();
                }
            }
        });

    }

    private void setEditTextVelocidade() {

        String velocidadeEditTextString = "";

        if (!(tempoSegundosEditText.getText() == null) && !(tempoSegundosEditText.getText().toString().equals(""))) {
            double tempoDouble = Double.valueOf(tempoSegundosEditText.getText().toString());
            // This is the inverse of the speed watcher: a time of 60 gives a speed of 6.0, and a
            // time of 0.01 or less clears the speed field.
            if (tempoDouble > 0.01) {
                velocidadeEditTextString = String.valueOf(360 / tempoDouble);
            }
        }
        velocidadeEditText.setText(velocidadeEditTextString);
    }

    private void setEditTextTempo() {

        String tempoEditTextString = "";

        if (!(velocidadeEditText.getText() == null) && !(velocidadeEditText.getText().toString().equals(""))) {
            double velocidadeDouble = Double.valueOf(velocidadeEditText.getText().toString());
            // Applies the same 0.01 floor and 360 / x rule as the speed watcher.
            if (velocidadeDouble > 0.01) {
                tempoEditTextString = String.valueOf(360 / velocidadeDouble);
            }
        }
        tempoSegundosEditText.setText(tempoEditTextString);
    }

    private void listenersEditText() {
        larguraEditText.addTextChangedListener(new TextWatcher() {
            boolean isEditing;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // s.replace fires this same watcher again; the flag makes that nested call return
                // at once, and each filter watcher below uses its own flag in the same way.
                if (isEditing) return;
                isEditing = true;
                String editado = filtroDecimal(s);
                s.replace(0, s.length(), editado);
                isEditing = false;
            }
        });
        taxaEditText.addTextChangedListener(new TextWatcher() {
            boolean isEditing;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (isEditing) return;
                isEditing = true;
                String editado = filtroDecimal(s);
                s.replace(0, s.length(), editado);
                isEditing = false;
            }
        });
        tempoSegundosEditText.addTextChangedListener(new TextWatcher() {
            boolean isEditing;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (isEditing) return;
                isEditing = true;
                String editado = filtroDecimal(s);
                s.replace(0, s.length(), editado);
                isEditing = false;
            }
        });
        // This filter is registered before atualizarTempoVelocidade adds its watcher, so it sees
        // each speed edit first.
        velocidadeEditText.addTextChangedListener(new TextWatcher() {
            boolean isEditing;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (isEditing) return;
                isEditing = true;
                String editado = filtroDecimal(s);
                s.replace(0, s.length(), editado);
                isEditing = false;
            }
        });

    }

    // Turns commas into dots and keeps only the first decimal separator
    private String filtroDecimal (Editable editable) {
        // A null editable yields an empty string.
        String editado = "";
        if (!(editable == null)) {
            editado = editable.toString().replace(',', '.');
            // Splitting with limit 0 drops trailing empty parts: "1,2.3" becomes "1.2.3", whose
            // parts 1, 2 and 3 are rejoined as "1.23"; ".5" gives the parts "" and "5" and stays
            // ".5".
            String[] partes = editado.split("\\.", 0);
            if (partes.length != 1) {
                editado = "";
                for (int i = 0; i < partes.length; i++) {
                    if (i == 1) {
                        editado = editado + "." +partes[i];
                    } else {
                        editado = editado + partes[i];
                    }
                }
            }
        }
        // "12.." splits into a single part, so it is not rejoined; this step is what turns it into
        // "12.".
        editado = editado.replace("..", ".");
        return editado;
    }

    private void setGPS () {
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                local = location;

                // The button follows hasPrecisaoMinima only when a fix arrives, so with no fixes
                // it keeps its last state.
                if (hasPrecisaoMinima) {
                    medirVelocidadeButton.setEnabled(true);
                } else if (!hasPrecisaoMinima) {
                    medirVelocidadeButton.setEnabled(false);
                }

                // This branch must run before the instant-speed branch: it clears
                // hasTimerVelocidade, so the average written here is not overwritten by this fix's
                // instant speed.
                if (hasVelocidade) {
                    timerVelocidade.cancel();
                    timerVelocidade.purge();
                    timerTaskVelocidade.cancel();
                    hasVelocidade = false;
                    hasTimerVelocidade = false;
                    velocidadeEditText.setText(String.valueOf(velocidade));
                    hasUpdate = true;
                }

                if (hasTimerVelocidade) {
                    // getSpeed is in metres per second, and multiplying by 3.6 gives km/h; for
                    // example, 2.5 m/s shows as 9.0.
                    double velocidadeInstantaneaDouble = (location.getSpeed()) * 3.6;
                    velocidadeEditText.setText(String.valueOf(velocidadeInstantaneaDouble));
                }

            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {
                // Opens the location settings screen whenever GPS is turned off.
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        };
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
        } catch (SecurityException ex) {
            Log.e("Erro GPS Regulagem", "Sem permissão");
        }


        TimerTask tarefaGps = new TimerTask() {
            @Override
            public void run() {

                try {

                    if (!(local == null)) {
                        // This acts as hysteresis: the button needs five net good ticks to turn on
                        // and five net bad ones to turn off, so a single noisy fix does not toggle
                        // it.
                        if (local.getAccuracy() < acuraciaDesejada) {
                            if (qualidadeSinal < 5) {
                                qualidadeSinal++;
                            }
                        } else if (local.getAccuracy() > acuraciaDesejada) {
                            if (qualidadeSinal > -5) {
                                qualidadeSinal--;
                            }
                        }
                    }

                    if (qualidadeSinal == 5) {
                        hasPrecisaoMinima = true;
                    }

                    if (qualidadeSinal == -5) {
                        hasPrecisaoMinima = false;
                    }

                } catch (SecurityException ex) {
                    Log.e("Erro GPS Regulagem", "Sem permissão");
                }


            }
        };
        timerGps = new Timer();
        // First runs one second after setup, then every second until onDestroyView cancels it.
        timerGps.schedule(tarefaGps, 1000, 1000);
    }

    private void setVelocidade() {

        medirVelocidadeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hasTimerVelocidade becomes true on the tap, and stays true until the listener
                // receives the finished average.
                if (!hasTimerVelocidade) {
                    hasTimerVelocidade = true;

                    // Resets the count for the new measurement, since the previous measurement
                    // leaves it at 10.
                    vezesVelocidade = 0;

                    timerTaskVelocidade = new TimerTask() {

                        // Belongs to this task; each tap that starts a measurement creates a new
                        // task and a new array.
                        double[] amostrasVelocidade = new double[10];

                        @Override
                        public void run() {
                            try {
                                // Ticks before the first fix take no sample.
                                if (local != null && local.getAccuracy() < acuraciaDesejada) {
                                    // After the tenth sample the count stays at 10, so any ticks
                                    // that run before the listener cancels the timer take no more
                                    // samples.
                                    if (vezesVelocidade < 10) {
                                        double velocidadeInstantaneaDouble = local.getSpeed();
                                        double somaVelocidades = 0;

                                        // Zero-speed readings are not counted, so standing still
                                        // delays the result instead of lowering the average.
                                        if (!(velocidadeInstantaneaDouble == 0)) {
                                            amostrasVelocidade[vezesVelocidade] = local.getSpeed();
                                            vezesVelocidade++;

                                            if (vezesVelocidade >= 10) {
                                                vezesVelocidade = 0;
                                                // The same counter walks the ten samples to sum them
                                                // and ends at 10 again.
                                                while (vezesVelocidade < 10) {
                                                    somaVelocidades = somaVelocidades + amostrasVelocidade[vezesVelocidade];
                                                    vezesVelocidade++;
                                                }
                                                // The mean in m/s times 3.6 gives km/h; ten samples
                                                // summing to 25 m/s give 2.5 × 3.6 = 9.0.
                                                velocidade = ((somaVelocidades / 10) * 3.6);
                                                hasVelocidade = true;
                                            }
                                        }
                                    }
                                }
                            } catch (SecurityException ex) {
                                Log.e("Erro GPS Regulagem", "Sem permissão");
                            }
                        }
                    };

                    timerVelocidade = new Timer();
                    // Takes at most one sample per second, so a measurement needs at least ten
                    // ticks with a good, moving fix.
                    timerVelocidade.schedule(timerTaskVelocidade, 1000, 1000);


                    // Polls the sample count every 50 ms and copies it to the bar, then waits for
                    // the listener to publish the average before showing a full bar.
                    new Thread() {
                        public void run() {

                            int valor;
                            do {
                                valor = vezesVelocidade;
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                velocidadeProgressBar.setProgress(valor);
                            } while (valor < 9);
                            while (!hasUpdate) {
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            // The value 10 matches the maximum set in setVelocidadeProgressBar.
                            velocidadeProgressBar.setProgress(10);
                            hasUpdate = false;
                        }
                    }.start();
                }
            }
        });
    }

    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        // Hides the keyboard using the window token of whichever view in the activity holds focus.
        inputMethodManager.hideSoftInputFromWindow(
                activity.getCurrentFocus().getWindowToken(), 0);
    }

    private void setVelocidadeProgressBar () {
        // The bar mirrors the ten speed samples.
        velocidadeProgressBar.setMax(10);
    }

}
