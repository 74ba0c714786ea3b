/*
 * Sorts vehicles into seven fixed type identifiers, each with a default price multiplier and a
 * display name, and guesses a type from brand and model text. detectarTipo tries keyword lists in
 * a fixed priority order (truck brands, truck words, pickup, utility, SUV, midsize) and returns
 * the first match. When nothing matches, detectarTipo returns AUTO_CHICO, and nombreLegible shows
 * the AUTO_CHICO label for any unknown identifier.
 */
package com.talretec.crique

/**
 * Definicion de tipos de vehiculo.
 * Cada tipo tiene un multiplicador de precio por defecto.
 */
object TipoVehiculo {

    // Identificadores de tipo
    const val AUTO_CHICO = "auto_chico"
    const val AUTO_MEDIANO = "auto_mediano"
    const val SUV = "suv"
    const val PICKUP = "pickup"
    const val UTILITARIO = "utilitario"
    const val CAMION_LIVIANO = "camion_liviano"
    const val CAMION = "camion"

    // Todos los tipos
    val TODOS = listOf(
        AUTO_CHICO,
        AUTO_MEDIANO,
        SUV,
        PICKUP,
        UTILITARIO,
        CAMION_LIVIANO,
        CAMION
    )

    // Multiplicadores de precio por tipo.
    val MULTIPLICADORES_DEFAULT = mapOf(
        AUTO_CHICO      to 1.0,   // Base
        AUTO_MEDIANO    to 1.2,
        SUV             to 1.4,
        PICKUP          to 1.6,
        UTILITARIO      to 1.5,
        CAMION_LIVIANO  to 2.0,
        CAMION          to 2.5
    )

    /**
     * Nombre legible del tipo para mostrar en la UI
     */
    fun nombreLegible(tipo: String): String = when (tipo) {
        // Matching is exact and case-sensitive, so a value in a different case also falls to the
        // "Auto chico" label.
        AUTO_CHICO     -> "Auto chico"
        AUTO_MEDIANO   -> "Auto mediano / sedan"
        SUV            -> "SUV"
        PICKUP         -> "Pickup / camioneta 4x4"
        UTILITARIO     -> "Utilitario / van"
        CAMION_LIVIANO -> "Camión liviano"
        CAMION         -> "Camión"
        else           -> "Auto chico"
    }

    /**
     * Detecta el tipo de vehiculo a partir de la marca y el modelo.
     */
    fun detectarTipo(marca: String, modelo: String): String {
        // Keywords are matched as substrings of this upper-cased text, for example "Ford Ranger"
        // becomes "FORD RANGER", which contains "RANGER" and yields PICKUP.
        val texto = "$marca $modelo".uppercase().trim()

        // Marcas que implican camion por si solas
        val marcasCamion = listOf("AGRALE", "IVECO", "FOTON", "VOLVO")
        // Only the brand alone is compared here, after upper-casing but without trimming, so
        // "Volvo" with any model returns CAMION.
        if (marca.uppercase() in marcasCamion) return CAMION

        // Palabras clave que identifican camion
        if (texto.contains("TRUCK") || texto.contains("CAMION")) return CAMION

        // Pickup / camioneta
        val palabrasPickup = listOf(
            "PICK", "PICKUP", "HILUX", "RANGER", "AMAROK", "FRONTIER",
            "S10", "L200", "TRITON", "DAKOTA", "DUSTER OROCH",
            "ALASKAN", "MAVERICK", "RAMPAGE", "POER", "SAVEIRO",
            "MARRUA", "OROCH", "TUNLAND", "STRADA"
        )
        // Pickups are checked before SUVs, so "Renault Duster Oroch" returns PICKUP and never
        // reaches the SUV list.
        if (palabrasPickup.any { texto.contains(it) }) return PICKUP

        // Utilitario
        val palabrasUtilitario = listOf(
            "DUCATO", "JUMPER", "SPRINTER", "MASTER", "TRAFIC",
            "BOXER", "EXPERT", "PARTNER", "BERLINGO", "KANGOO",
            "DOBLO", "DOBLÓ", "FIORINO", "JUMPY", "TRANSIT",
            "VIANO", "HIACE", "E-TRANSIT", "SPACETOURER"
        )
        // Upper-casing keeps the accent, so "Dobló" only matches the separate "DOBLÓ" entry.
        if (palabrasUtilitario.any { texto.contains(it) }) return UTILITARIO

        // SUV
        val palabrasSUV = listOf(
            "ECOSPORT", "TRACKER", "PULSE", "FASTBACK", "TERRITORY",
            "CRETA", "TUCSON", "SPORTAGE", "SELTOS", "KICKS",
            "CAPTUR", "T-CROSS", "TAOS", "NIVUS", "COROLLA CROSS",
            "YARIS CROSS", "C-HR", "CHEROKEE", "COMPASS", "RENEGADE",
            "OUTLANDER", "ASX", "TIGGO", "JOLION",
            "ZS", "HR-V", "WR-V", "ZR-V", "CR-V", "FORESTER",
            "OUTBACK", "XV", "EVOQUE", "DISCOVERY", "RANGE ROVER",
            "DEFENDER", "STELVIO", "TONALE", "MACAN", "CAYENNE",
            "Q3", "Q5", "Q7", "Q8", "X1", "X2", "X3", "X4", "X5", "X6", "X7",
            "GLA", "GLE", "GLC", "BRONCO", "EVEREST", "KUGA", "EQUINOX",
            "CAPTIVA", "JOURNEY", "JIMNY", "VITARA"
        )
        // This runs before the midsize check, so "Toyota Corolla Cross" returns SUV even though it
        // also contains "COROLLA".
        if (palabrasSUV.any { texto.contains(it) }) return SUV

        // Auto mediano
        val palabrasMediano = listOf(
            "FOCUS", "CRUZE", "COROLLA", "CIVIC", "ELANTRA",
            "JETTA", "PASSAT", "VENTO", "MEGANE", "FLUENCE",
            "ACCORD", "MONDEO", "BORA", "CAMRY", "ALTIMA",
            "SENTRA", "VIRTUS", "POLO", "GIULIA", "SERIE 3",
            "SERIE 5", "A4", "A6", "C-CLASS"
        )
        // Short keys such as "A4" match anywhere in the combined text, and text matching no list
        // ends as AUTO_CHICO, with multiplier 1.0.
        if (palabrasMediano.any { texto.contains(it) }) return AUTO_MEDIANO

        // Por defecto: auto chico
        return AUTO_CHICO
    }
}
