package app.physics;

public final class FixedMath {
    /**
     * Interpolación lineal entre v1 y v2 según la posición de t entre t1 y t2.
     * Devuelve v2 si t ya alcanzó t2.
     */
    public static int lerp(int v1, int v2, long t1, long t2, long t) {
        // Returns v2 for any t at or past t2. A t below t1 gives a negative ratio and extrapolates
        // past v1.
        if (t >= t2) {
            return v2; // fuera del intervalo
        }
        long diff = t - t1;
        // Throws ArithmeticException when t1 == t2 and t < t2. Example: t1 0, t2 10, t 5 gives
        // ratio 32768; with v1 0 and v2 100 the result is 50.
        int ratio = (int)(((diff << 32L) / (t2 - t1)) >> 16);
        return v1 + (int)(((long)ratio * (long)(v2 - v1)) >> 16);
    }

    public static int clamp(int value, int min, int max) {
        // If min > max the result is always min.
        return Math.max(Math.min(value, max), min);
    }

    /**
     * Raíz cuadrada en coma fija (16.16) calculada con coma flotante.
     */
    private static int sqrtFloat(long n) {
        // Input and result are 16.16: 262144 (4.0) gives 131072 (2.0).
        float f = (float) Math.sqrt(n / 65536.0f);
        return (int)(f * 65536.0f);
    }

    /**
     * Raíz cuadrada de un número entero en coma fija 16.16.
     */
    public static int sqrtFixed(long n) {
        // Inputs above this bound use the float path; smaller ones use the bitwise integer loop.
        if (n > 4563717612L) {
            return sqrtFloat(n);
        }

        long temp = 1073741824, answer = 0;

        while (temp >= 256) {
            long t = answer | temp;
            if (n >= t) {
                answer = t + temp;
                n -= t;
            }
            temp >>= 1;
            n <<= 1;
        }
        return (int)(answer >> 8);
    }

    /**
     * Aproximación polinómica impar con reducción al primer cuadrante (radianes en coma fija 16.16).
     */
    public static int sine(int radians) {
        // Inputs are expected to be non-negative; values up to 102943 are used as given.
        int sign = 1;
        int t = radians;

        // Larger inputs are folded into 0..102943 by mirroring or shifting, with the result
        // negated where the branch sets sign.
        if (t > 102943 && t <= 205887) {
            t = 205887 - t;
        } else if (t > 205887 && t <= 308830) {
            t -= 205887;
            sign = -1;
        } else if (t > 308830) {
            t = 411774 - t;
            sign = -1;
        }

        // Products go through long before shifting back, so 16.16 values do not overflow int.
        int x2 = (int)((t * (long)t) >> 16);

        int sin = (int)((498L * x2) >> 16);
        sin -= 10882;
        sin = (int)(((long)sin * x2) >> 16);
        sin += 65536;
        sin = (int)(((long)sin * t) >> 16);
        sin *= sign;

        return sin;
    }

    /**
     * Aproximación polinómica par con reducción al primer cuadrante (radianes en coma fija 16.16).
     */
    public static int cosine(int radians) {
        int sign = 1;
        int t = radians;

        // Same folding bounds as sine.
        if (t > 102943 && t <= 205887) {
            t = 205887 - t;
            sign = -1;
        } else if (t > 102943 && t <= 308830) {
            t -= 205887;
            sign = -1;
        } else if (t > 308830) {
            t = 411774 - t;
        }

        int x2 = (int)((t * (long)t) >> 16);

        int cos = (int)((2328L * x2) >> 16);
        cos -= 32551;
        cos = (int)(((long)cos * x2) >> 16);
        cos += 65536;
        cos *= sign;

        return cos;
    }

    /**
     * Aproximación polinómica impar sin reducción de cuadrante (radianes en coma fija 16.16).
     */
    public static int tangent(int radians) {
        // No folding: the input is used as given.
        int x2 = (int)((radians * (long)radians) >> 16);
        int tan = (int)((13323L * x2) >> 16);
        tan += 20810;
        tan = (int)(((long)tan * x2) >> 16);
        tan += 65536;
        tan = (int)(((long)tan * radians) >> 16);
        return tan;
    }

    /**
     * Aproximación polinómica impar de grado nueve (coma fija 16.16).
     */
    public static int arctangent(int ratio) {
        // Evaluated in Horner form over x² and then multiplied by the input once, so only odd
        // powers remain.
        int x2 = (int)((ratio * (long)ratio) >> 16);

        int atan = (int)((1365L * x2) >> 16);
        atan -= 5579;

        atan = (int)(((long)atan * x2) >> 16);
        atan += 11805;

        atan = (int)(((long)atan * x2) >> 16);
        atan -= 21646;

        atan = (int)(((long)atan * x2) >> 16);
        atan += 65527;

        atan = (int)(((long)atan * ratio) >> 16);
        return atan;
    }

    public static int sign(int value) {
        // Zero counts as positive.
        return value < 0 ? -65536 : 65536; // -1.0 o 1.0 en fijo
    }
}
