package com.raltalix.digivents.ui.components;

import android.content.Context;

import com.raltalix.digivents.application.services.ServiceFactory;
import com.raltalix.digivents.application.services.ServiceResponse;
import com.raltalix.digivents.domain.models.Statistica;
import com.raltalix.digivents.domain.models.Valutazione;
import com.raltalix.digivents.synchro.IoUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Response;

/**
 * Queues usage statistics and content ratings, and uploads them to the server. A failed upload
 * keeps them queued for the next {@link #send(Context)}.
 */
public class StatsManager {

    public enum StatsType { HOME, FUNZIONE, MODULO, OGGETTO, UNKNOWN }

    private static StatsManager instance;

    private final List<Statistica> stats = new ArrayList<>();
    private final List<Valutazione> rates = new ArrayList<>();
    private final ExecutorService sender = Executors.newSingleThreadExecutor();

    public static synchronized StatsManager getInstance() {
        if (instance == null) {
            instance = new StatsManager();
        }
        return instance;
    }

    public synchronized void addStats(Statistica stat) {
        stats.add(stat);
    }

    public synchronized void addRate(Valutazione rate) {
        rates.add(rate);
    }

    /** Uploads what is queued, in the background, when the network is up. */
    public void send(Context context) {
        if (!IoUtils.isNetworkConnected(context)) {
            return;
        }
        final List<Statistica> sentStats;
        final List<Valutazione> sentRates;
        synchronized (this) {
            if (stats.isEmpty() && rates.isEmpty()) {
                return;
            }
            sentStats = new ArrayList<>(stats);
            sentRates = new ArrayList<>(rates);
            stats.clear();
            rates.clear();
        }
        sender.execute(() -> {
            Map<String, Object> body = new HashMap<>();
            body.put("stats", sentStats);
            body.put("rates", sentRates);
            boolean sent = false;
            try {
                Response<ServiceResponse<Object>> response = ServiceFactory.getService().sendStats(body).execute();
                sent = response.isSuccessful() && response.body() != null
                        && "ok".equalsIgnoreCase(response.body().status);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!sent) {
                synchronized (StatsManager.this) {
                    stats.addAll(0, sentStats);
                    rates.addAll(0, sentRates);
                }
            }
        });
    }
}
