/*
 * Fills a RecyclerView with one row per hourly forecast entry, showing a clock-time title,
 * temperature, wind, condition icon, precipitation chance and amount, UV index and visibility.
 * updateData replaces the forecast array and the unit strings together, re-reads the last-update
 * time and asks the list to redraw. onBindViewHolder then formats entry N using those units and
 * the Nth offset in hourTitles. Until updateData is called the array is empty, so no row is bound
 * while the units are still null.
 */
package pritenia.zoleo.tabs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import pritenia.core.DateTimeUtils;
import pritenia.core.LocaleUtils;
import pritenia.core.SettingsPrefs;
import pritenia.rest.service.model.WeatherHourlyForecast;
import pritenia.rest.service.model.WeatherUnit;
import pritenia.zoleo.R;
import pritenia.zoleo.WeatherUtils;

public class HourlyWeatherAdapter extends RecyclerView.Adapter<HourlyWeatherAdapter.ViewHolder> {

    private static final String TAG = HourlyWeatherAdapter.class.getSimpleName();

    /**
     * Starts as an empty array rather than null, so getItemCount reports zero before the first
     * updateData.
     */
    private WeatherHourlyForecast[] data = new WeatherHourlyForecast[]{};
    /**
     * Unit strings passed to the forecast getters and appended to the shown values; they stay null
     * until updateData sets them.
     */
    private String tempUnit, distUnit, speedUnit, precipRainUnit, precipSnowUnit;

    private Context context;
    private SimpleDateFormat sdf;
    /**
     * Base time in milliseconds for the row titles, taken from the stored last-update time, or
     * from the current time when that is 0.
     */
    private long weatherTimestamp;

    // Hours after the last weather update shown as the title of each item
    private int[] hourTitles = {2, 4, 6, 8, 10, 12, 14, 20, 26, 32, 38, 44};

    public HourlyWeatherAdapter(Context context) {
        this.context = context;

        weatherTimestamp = (SettingsPrefs.weatherLastUpdate == 0) ? System.currentTimeMillis() : SettingsPrefs.weatherLastUpdate;
        // Pattern is built by DateTimeUtils from the skeleton "ha" and the default locale read
        // here, so later locale changes do not affect titles made by this adapter.
        sdf = new SimpleDateFormat(DateTimeUtils.getBestDatePattern(Locale.getDefault(), "ha"), Locale.getDefault());
    }

    /**
     * The five units are stored along with the array, so every row of one refresh uses the same
     * units; notifyDataSetChanged makes every visible row bind again.
     */
    public void updateData(WeatherHourlyForecast[] data, String tempUnit, String distUnit, String speedUnit, String precipRainUnit, String precipSnowUnit){
        this.data = data;
        // Read again on each update so the titles follow a newer last-update time.
        weatherTimestamp = (SettingsPrefs.weatherLastUpdate == 0) ? System.currentTimeMillis() : SettingsPrefs.weatherLastUpdate;

        this.tempUnit = tempUnit;
        this.distUnit = distUnit;
        this.speedUnit = speedUnit;
        this.precipRainUnit = precipRainUnit;
        this.precipSnowUnit = precipSnowUnit;

        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recycleritem_weather_hourly, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Binds nothing when the array is null or not longer than this position, and the row keeps
        // whatever it showed before.
        if (data != null && data.length > holder.getAdapterPosition()) {
            WeatherHourlyForecast forecast = data[holder.getAdapterPosition()];

            // Title is the base time plus this position's hour offset; for example, position 0
            // adds 2 × 60 × 60 × 1000 = 7,200,000 ms, so an update at 13:00 titles the first row
            // 15:00 in the locale's hour pattern.
            holder.tvHourlyTitle.setText(sdf.format(new Date(weatherTimestamp + (hourTitles[holder.getAdapterPosition()] * 60 * 60 * 1000L))));
            // For example, a temperature of 21 with unit "C" is shown as "21ºC".
            holder.tvHourlyTemp.setText(String.format("%s\u00ba%s", String.valueOf(forecast.getTemperature(tempUnit)), tempUnit));
            holder.tvHourlyWindBearing.setText(WeatherUtils.degToCompass(forecast.getWindDirection()));
            // Turns the arrow to the opposite of the reported bearing: 90 becomes 270, and 270
            // becomes (270 + 180) % 360 = 90.
            holder.ivHourlyWindDirection.setRotation((forecast.getWindDirection() + 180) % 360);
            holder.ivHourIcon.setImageResource(WeatherUtils.getIconFromCondition(forecast.getIcon()));
            holder.tvHourlyWindSpeed.setText(forecast.getWindSpeed(LocaleUtils.getSpeedUnit(Locale.getDefault())));
            holder.tvHourlyRainPercent.setText(String.format(Locale.getDefault(), "%s%s", forecast.getPrecipitationProbability(), "%"));
            holder.tvHourlyRainPercent.setCompoundDrawablesRelative(WeatherUtils.getRainIconByPrecipType(context, forecast.getPrecipitationType()), null, null, null);
            holder.tvHourlyUVValue.setText(String.valueOf(forecast.getUvIndex()));

            holder.tvHourlyVisibility.setText(String.format(Locale.getDefault(), "%d %s", forecast.getVisibility(distUnit), distUnit));

            // For "None" and "Rain" the intensity is converted to the rain unit, and for "Snow"
            // and "Sleet" the accumulation is converted to the snow unit. Both values are divided
            // by 10 and printed with one decimal, so 25 becomes "2.5". Any other type string
            // leaves the previous text in this recycled view.
            switch (forecast.getPrecipitationType()) {
                case "None":
                case "Rain":
                    holder.tvPrecipIntensityHourly.setText(String.format(Locale.getDefault(), "%.1f %s",
                            WeatherUnit.getRainMeasurementByUnit(precipRainUnit, forecast.getPrecipitationIntensity()) / 10.0, precipRainUnit));
                    break;

                case "Snow":
                case "Sleet":
                    holder.tvPrecipIntensityHourly.setText(String.format(Locale.getDefault(), "%.1f %s",
                            WeatherUnit.getSnowMeasurementByUnit(precipSnowUnit, forecast.getPrecipitationAccumulation()) / 10.0, precipSnowUnit));
                    break;
            }

            holder.ivHourlyRainIcon.setImageDrawable(WeatherUtils.getRainIconByPrecipType(context, forecast.getPrecipitationType()));
        }
    }

    @Override
    public int getItemCount() {
        return data != null ? data.length : 0;
    }

    /**
     * Looks up each child view of the inflated row once, so binding only has to set values.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView tvHourlyTitle;
        public final TextView tvHourlyTemp;
        public final TextView tvHourlyWindBearing;
        public final ImageView ivHourlyWindDirection;
        public final ImageView ivHourIcon;
        public final TextView tvHourlyWindSpeed;
        public final ImageView ivHourlyRainIcon;
        public final TextView tvHourlyRainPercent;
        public final TextView tvPrecipIntensityHourly;
        public final TextView tvHourlyUVValue;
        public final TextView tvHourlyVisibility;

        public ViewHolder(View itemView) {
            super(itemView);

            tvHourlyTitle = itemView.findViewById(R.id.tvHourlyTitle);
            tvHourlyTemp = itemView.findViewById(R.id.tvHourlyTemp);
            tvHourlyWindBearing = itemView.findViewById(R.id.tvHourlyWindBearing);
            ivHourlyWindDirection = itemView.findViewById(R.id.ivHourlyWindDirection);
            ivHourIcon = itemView.findViewById(R.id.ivHourIcon);
            tvHourlyWindSpeed = itemView.findViewById(R.id.tvHourlyWindSpeed);
            ivHourlyRainIcon = itemView.findViewById(R.id.ivHourlyRainIcon);
            tvHourlyRainPercent = itemView.findViewById(R.id.tvHourlyRainPercent);
            tvHourlyUVValue = itemView.findViewById(R.id.tvHourlyUVValue);
            tvHourlyVisibility = itemView.findViewById(R.id.tvHourlyVisibility);
            tvPrecipIntensityHourly = itemView.findViewById(R.id.tvPrecipIntensityHourly);
        }
    }
}
