package br.com.allaria.movit.utils;

import android.animation.ValueAnimator;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import br.com.allaria.movit.R;
import br.com.allaria.movit.app.Config;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Funções genéricas do aplicativo
 */
public final class Functions {

    /**
     * Verifica se o dispositivo está com acesso à internet
     *
     * @param context Contexto da aplicação
     * @return verdadeiro se houver conexão
     */
    public static boolean isOnline(Context context) {
        // A null context or a missing ConnectivityManager counts as offline. A network that is
        // still connecting counts as online.
        boolean connected = false;
        if (context != null) {
            ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
            if (connectivityManager != null) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

                if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                    connected = true;
                }
            }
        }

        return connected;
    }

    /**
     * Verifica se o dispositivo está sem acesso à internet
     *
     * @param context Contexto da aplicação
     * @return verdadeiro se não houver conexão
     */
    public static boolean isOffline(Context context) {
        return !isOnline(context);
    }

    /**
     * Formata uma data para o padrão brasileiro
     *
     * @param date Data com no formato americano
     * @return Data formatada com a segunda parte de acordo com o padrão brasileiro
     */
    public static String formatDateBr(@Nullable String date) {
        try {
            String brDatePattern = "dd/MM/yyyy HH:mm:ss";
            String jsDatePattern = "yyyy-MM-dd HH:mm:ss";
            // Only text without '/' is converted, from "yyyy-MM-dd HH:mm:ss" to "dd/MM/yyyy
            // HH:mm:ss". Text already containing '/' and null or empty input come back unchanged.
            if (date != null && !date.isEmpty() && !date.contains("/") && date.split("/")[0].length() != 2) {
                DateFormat formatter = new SimpleDateFormat(jsDatePattern, Locale.US);
                DateFormat dfBr = new SimpleDateFormat(brDatePattern, Locale.US);
                date = dfBr.format(formatter.parse(date));
            }
        } catch (ParseException e) {
            // When parsing fails the original text is returned as is.
            Log.e("", e.getMessage(), e);
        }
        return date;
    }

    /**
     * Captura o locale do usuário de forma compatível com o nível da api atual
     *
     * @param context Contexto da aplicação
     * @return Locale referente ao idioma primário do dispositivo
     */
    public static Locale getCurrentLocale(Context context) {
        // From API 24 the primary locale is the first entry of the locale list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            return context.getResources().getConfiguration().getLocales().get(0);
        } else{
            //noinspection deprecation
            return context.getResources().getConfiguration().locale;
        }
    }

    /**
     * Converte um objeto para JSON
     *
     * @param object Objeto genérico
     * @return String codificada do objeto
     */
    public static String getJson(@Nullable Object object) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

            return mapper.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            Log.e("getJson", e.getMessage(), e);
        }
        // Returns an empty string when serialization fails.
        return "";
    }

    /**
     * Converte uma string JSON para objeto.
     *
     * @param stringJSON String codificada em JSOM
     * @param genericType Tipo genérico do objeto a ser convertido
     * @param <T> generic type
     * @return O objeto
     */
    public static <T> T jsonToObject(String stringJSON , Class<T> genericType) {
        try {
            // This strips every newline, tab and carriage return, including inside string values,
            // so "a\tb" becomes "ab".
            stringJSON = stringJSON.replaceAll("[\\n\\r\\t]+","");
            // An empty JSON object skips the parser and returns a fresh instance.
            if (stringJSON.equals("{}"))
                return genericType.newInstance();
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            // The target type is read from a new instance, so genericType needs an accessible
            // no-argument constructor.
            return (T) objectMapper.readValue(stringJSON, genericType.newInstance().getClass());
        } catch (JsonProcessingException e) {
            Log.e("Functions.jsonToObject", e.getMessage(), e);
        } catch (InstantiationException | IllegalAccessException e) {
            Log.e("Functions.jsonToObject", e.getMessage(), e);
        } catch (Exception e) {
            Log.e("Functions.jsonToObject", e.getMessage(), e);
        }
        // Any failure, including null input, yields a fresh empty instance. The method returns
        // null only when that instance cannot be created either.
        try {
            return genericType.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Captura a configuração salva
     *
     * @param key Chave da configuração
     * @param context Contexto da aplicação
     * @return Valor da configuração
     */
    public static String getPreferences(String key, Context context){
        return getPreferences(key, "", context);
    }

    /**
     * Captura a configuração salva
     *
     * @param key Chave da configuração
     * @param defaultValue Valor padrão a ser retornado caso não seja localizado
     * @param context Contexto da aplicação
     * @return Valor da configuração
     */
    public static String getPreferences(String key, String defaultValue, Context context){
        // Every preference helper uses the private "Rastreamento" file of the application context.
        try {
            Context applicationContext = context.getApplicationContext();
            SharedPreferences preferences = applicationContext.getSharedPreferences("Rastreamento", Context.MODE_PRIVATE);
            return preferences.getString(key, defaultValue);
        }catch (NullPointerException e){
            Log.e("Functions", e.getMessage(), e);
        }
        return defaultValue;
    }

    /**
     * Remove a configuração
     *
     * @param key Chave da configuração
     * @param context Contexto da aplicação
     */
    public static void removePreference(String key, Context context){
        // apply updates memory at once and writes to disk in the background.
        SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences("Rastreamento", Context.MODE_PRIVATE).edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * Salva a configuração
     *
     * @param key Chave da configuração
     * @param value Valor da configuração
     * @param context Contexto da aplicação
     */
    public static void setPreference(String key, String value, Context context) {
        SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences("Rastreamento", Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Converte um objeto para {@link ContentValues}
     *
     * @param object Objeto
     * @return Objeto convertido
     */
    public static ContentValues getContentValues(Object object) {
        // Only fields declared on the object's own class are read, not inherited ones. Boolean,
        // Long and Integer keep their type. Any other value must be a String or null, or the cast
        // throws ClassCastException.
        ContentValues values = new ContentValues();

        for (Field field : object.getClass().getDeclaredFields()) {
            if (field.isSynthetic() || field.getName().equals("serialVersionUID"))
                continue;
            try {
                field.setAccessible(true);
                Object value = field.get(object);
                field.setAccessible(false);
                if (value instanceof Boolean) {
                    values.put(field.getName(), (Boolean) value);
                } else if (value instanceof Long) {
                    values.put(field.getName(), (Long) value);
                } else if (value instanceof Integer) {
                    values.put(field.getName(), (Integer) value);
                } else {
                    values.put(field.getName(), (String) value);
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return values;
    }

    /**
     * Função responsável por converter um objeto {@link ContentValues} para uma classe
     * @param clazz Classe de destino
     * @param <T> Tipo da classe
     * @return Objeto criado
     */
    public static <T> T contentValuesToClass(ContentValues contentValues, Class<T> clazz) {
        // Returns null if clazz has no accessible no-argument constructor. Keys that are missing
        // or null leave the field at its default.
        T obj;
        try {
            obj = clazz.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
            return null;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return null;
        }

        for (Field field : obj.getClass().getDeclaredFields()) {
            if (field.isSynthetic() || field.getName().equals("serialVersionUID"))
                continue;
            Object value = contentValues.get(field.getName());
            if (value == null)
                continue;
            try {
                // String values are converted to the field's numeric or boolean type. Non-numeric
                // text in an int or long field throws an uncaught NumberFormatException.
                if (value instanceof String)  {
                    Class<?> clazzField = field.getType();
                    if (clazzField.equals(Integer.class) || clazzField.equals(int.class)) {
                        value = Integer.parseInt((String)value);
                    } else if (clazzField.equals(Long.class) || clazzField.equals(long.class)) {
                        value = Long.parseLong((String) value);
                    } else if (clazzField.equals(Boolean.class) || clazzField.equals(boolean.class)) {
                        // "1" and "0" are mapped explicitly. Other text goes through parseBoolean,
                        // so only "true" in any case gives true.
                        if (value.toString().equals("1")){
                            value = true;
                        } else if (value.toString().equals("0")){
                            value = false;
                        } else {
                            value = Boolean.parseBoolean((String) value);
                        }
                    }
                }
                field.setAccessible(true);
                field.set(obj, value);
                field.setAccessible(false);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return obj;
    }

    /**
     * Função que exibe uma mensagem informando que o sistema está offline
     * @param context Contexto da aplicação
     */
    public static void showOfflineMessage(Context context) {
        Toast.makeText(context, R.string.system_offline, Toast.LENGTH_LONG).show();
    }

    /**
     * Função que converte pixels para dp
     * @param pixels quantidade a ser convertida
     * @return Quantidade de dp
     */
    public static float convertPixelsToDp(float pixels) {
        // Uses the system display metrics rather than an app context. For example, 300 px at 480
        // dpi gives 300 / 3 = 100 dp.
        return pixels / (Resources.getSystem().getDisplayMetrics().densityDpi / 160f);
    }

    /**
     * Função que converte um valor de dp para pixel de acordo com a tela
     * @param dp tamanho em dp
     * @return tamanho em pixel
     */
    public static float convertDpToPixel(float dp) {
        // The inverse of convertPixelsToDp: 10 dp at 480 dpi gives 10 × 3 = 30 px.
        return dp * (Resources.getSystem().getDisplayMetrics().densityDpi / 160f);
    }

    /**
     * Função responsável por converter o nome de uma cor para o valor hexadecimal
     * @param color nome da cor
     * @return valor hexadecimal
     */
    public static String colorTextToHexColor(String color) {
        // Names are matched case-sensitively. Unknown names, values with '#', and null are
        // returned unchanged.
        if (color != null && !color.contains("#")) {
            switch (color) {
                case "gray":
                    color = "#CCCCCC";
                    break;
                case "green":
                    color = "#0CA922";
                    break;
                case "yellow":
                    color = "#FFFF00";
                    break;
                case "orange":
                    color = "#FF6600";
                    break;
                case "red":
                    color = "#FF0000";
                    break;
                case "pink":
                    color = "#FF00FF";
                    break;
                case "blue":
                    color = "#0033FF";
                    break;
                case "brown":
                    color = "#993300";
                    break;
                case "black":
                    color = "#000000";
                    break;
                case "white":
                    color = "#FFFFFF";
                    break;
            }
        }
        return color;
    }

    /**
     * Função responsável por configurar o modo de depuração no app
     * @param login Autenticação de admin
     * @param context Contexto da aplicação
     * @return Verdadeiro se deve habilitar o modo de depuração, falso caso contrário
     */
    public static boolean configureDebugMode(String login, Context context) {
        // Any login containing "::" turns on debug mode. The environment is the text before the
        // first ':', so "abc::x" gives "abc".
        if (login.contains("::")) {
            String environment = login.substring(0, login.indexOf(":"));
            Functions.setPreference("debugMode", "true", context);
            // "dbz" is stored as "dev_ti" and also sets Config.USE_VEGICON.
            if (environment.equals("dbz")) {
                environment = "dev_ti";
                Config.USE_VEGICON = true;
            }
            // The setting is saved to preferences and to the static Config fields, so it applies
            // now and after a restart.
            Functions.setPreference("env", environment, context);
            Config.DEBUG_MODE = true;
            Config.ENV = environment;
            return true;
        }
        return false;
    }

    /**
     * Função que verifica se uma string é numérica
     * @param str string a ser validada
     * @return Verdadeiro se for numérica, caso contrário falso
     */
    public static boolean isNumeric(String str) {
        // Accepts an optional minus sign, digits and an optional decimal part. "-3.25" passes,
        // while "+1", ".5" and "1." fail.
        return str != null && str.matches("-?\\d+(\\.\\d+)?");
    }

    /**
     * Função que adiciona um valor no final de uma string
     * @param value valor original
     * @param suffix valor a ser adicionado no final
     * @return valor formatado
     */
    public static String addSuffix(String value, String suffix) {
        // For example, ("12", "km") gives "12 km", "12 km" is left as is, and an empty value gives
        // "0 km". With a null suffix a non-empty value is unchanged.
        if (suffix == null)
            suffix = "";
        value = value != null ? value : "";
        if (TextUtils.isEmpty(value)) {
            value = "0 " + suffix;
        } else if (!value.contains(suffix)) {
            value += " " + suffix;
        }
        return value;
    }

    /**
     * Função que animar o crescimento de uma view
     * @param v view a ser animada
     * @param duration duração da animação
     * @param targetHeight altura da janela
     */
    public static void expand(final View v, int duration, int targetHeight) {
        // Slides the view up from targetHeight to 0 through translationY. Its real height and
        // layout are never changed.
        ValueAnimator animator = ValueAnimator.ofInt(targetHeight, 0);
        animator.addUpdateListener(valueAnimator -> {
            v.setTranslationY( (Integer) valueAnimator.getAnimatedValue());
            v.requestLayout();
        });
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(duration);
        animator.start();
    }

    /**
     * Função que animar a recessão de uma view
     * @param v view a ser animada
     * @param duration duração da animação
     */
    public static void collapse(final View v, int duration) {
        // Slides the view down by its current height through translationY. The view keeps its
        // space in the layout.
        ValueAnimator animator = ValueAnimator.ofInt(0, v.getHeight());
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(valueAnimator -> {
            v.setTranslationY( (Integer) valueAnimator.getAnimatedValue());
            v.requestLayout();
        });
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(duration);
        animator.start();
    }

    /**
     * Função para mover uma views em certa posição no eixo Y
     * @param v view a ser movida
     * @param deltaY ponto destino no eixo Y (pixels)
     */
    public static void move(final View v, float deltaY) {
        move(v, deltaY, 500);
    }

    /**
     * Função para mover uma views em certa posição no eixo Y
     * @param v view a ser movida
     * @param deltaY ponto destino no eixo Y (pixels)
     * @param duration duração da animação em milissegundos
     */
    public static void move(final View v, float deltaY, int duration) {
        // Moving to 0 starts from the current offset, so the view returns smoothly. Any other
        // target always starts from 0, so an already offset view first jumps back.
        float startVal = deltaY == 0 ? v.getTranslationY() : 0;
        ValueAnimator animator = ValueAnimator.ofFloat(startVal, deltaY);
        animator.addUpdateListener(valueAnimator -> {
            v.setTranslationY( (Float) valueAnimator.getAnimatedValue());
            v.requestLayout();
        });
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(duration);
        animator.start();
    }

    /**
     * Função responsável por ocultar o teclado
     * @param view view que está sendo manipulada
     */
    public static void hideKeyboard(Context context, @Nullable View view) {
        // Does nothing when context or view is null.
        if (context != null) {
            InputMethodManager inputManager = ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE));
            if (inputManager != null && view != null) {
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Função que altera a margim inferior da view
     * @param v view
     * @param bottom margem inferior
     */
    public static void setMarginBottom(View v, int bottom) {
        // Views whose layout params carry no margins are left untouched.
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) v.getLayoutParams()).bottomMargin = bottom;
            v.requestLayout();
        }
    }

    /**
     * Função que altera o padding inferior da view
     * @param v view
     * @param bottom padding inferior
     */
    public static void setPaddingBottom(View v, int bottom) {
        v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), bottom);
    }

    /**
     * Obtém o valor da variável do usuário
     * @param context
     * @param key
     * @return String
     */
    public static String getUserVariable(Context context, String key){
        HashMap<String, String> variables;
        try {
            // The "variables" preference holds a JSON object. A missing or unparseable value, or
            // an absent key, yields "".
            variables = Functions.jsonToObject(Functions.getPreferences("variables", context), HashMap.class);
            if (variables != null)
                return variables.containsKey(key) ? variables.get(key) : "";
        } catch (Exception e) {
            Log.e("Movit", e.getMessage(), e);
        }
        return "";
    }

    /**
     * Função usada para montar os parâmetros de um evento no firebase
     * @param itemName
     * @return Bundle
     */
    public static Bundle getItemsForEvent(String itemName){
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
        return params;
    }

    /**
     * Função que verifica se o email é válido
     * @param email
     * @return Boolean
     */
    public static boolean isEmailValid(String email) {
        // This only requires at least one character on each side of an '@', so "a@b" passes. email
        // must not be null.
        String pattern = "^(.+)@(.+)$";
        return Pattern.compile(pattern).matcher(email).matches();
    }

    /**
     * Função usada para criar uma notificação na tela de forma longa
     * @param context
     * @param message
     */
    public static void toast(Context context, String message){
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Função para verificar se o fragment está ligado
     * @param fragment
     * @return boolean
     */
    public static boolean checkFragmentIsAttached(Fragment fragment){
        // A fragment counts as attached only when it is added and still has a context.
        return fragment != null && fragment.isAdded() && fragment.getContext() != null;
    }
}
