/**
 * Russian UI labels and messages, kept as static constants that are shared across screens. The two
 * arrays are filled by TVControl.initCommands with the channel names and IDs read from resource
 * files, and entries at the same index describe the same channel. Until then each array holds one
 * null element.
 */
public class UiStrings {

    static final String exitLabel = "Выход",
    backLabel = "Назад",
    aboutLabel = "О программе",
    saveLabel = "Сохранить",
    cancelLabel = "Отмена",
    loadLabel = "Загрузить",
    settingsLabel = "Настройки",
    channelLabel = "Канал",
    deleteLabel = "Удалить",
    addLabel = "Добавить",
    nowOnTvLabel = "Сейчас на TV",
    cityErrorMessage = "Город введён неверно или его нет в базе данных",
    forCityLabel = "На данный город",
    forecastLabel = "прогноз",
    notLoadedMessage = "не загружен",
    daysLabel = "Количество дней",
    dateFormatLabel = "Формат даты",
    loadingLabel = "Загрузка",
    soundAtEndLabel = "Звук в конце загрузки",
    displayLabel = "Дисплей",
    loadCancelledMessage = "Загрузка отменена",
    connectionErrorMessage = "Сбой связи",
    errorLabel = "Ошибка",
    saveErrorMessage = "Не могу сохраненить запись",
    storageFullMessage = "хранилище заполнено",
    notGmtMessage = "Не GMT",
    timeLabel = "Время";
    static String[] channelNames = new String[1];
    static String[] channelIds = new String[1];
}
