/*
 * Stands in for Halo's template rendering. View names "plugin:<name>:<template>" and plain names
 * both resolve to templates/<template>.html on the classpath (the plug-in's templates, and the
 * host's own theme page under templates/host/). Templates render with Thymeleaf off the event
 * loop, and every <head> runs the TemplateHeadProcessor beans, as Halo's theme pages do; the
 * current ServerRequest is a template variable under RouterFunctions.REQUEST_ATTRIBUTE.
 */
package stubs.host;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.function.Supplier;

import org.springframework.http.MediaType;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.result.view.View;
import org.springframework.web.reactive.result.view.ViewResolver;
import org.thymeleaf.context.Context;
import org.thymeleaf.context.ITemplateContext;
import org.thymeleaf.dialect.AbstractProcessorDialect;
import org.thymeleaf.model.IModel;
import org.thymeleaf.processor.IProcessor;
import org.thymeleaf.processor.element.AbstractElementModelProcessor;
import org.thymeleaf.processor.element.IElementModelStructureHandler;
import org.thymeleaf.spring6.SpringTemplateEngine;
import org.thymeleaf.templatemode.TemplateMode;
import org.thymeleaf.templateresolver.ClassLoaderTemplateResolver;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

import run.halo.app.theme.dialect.TemplateHeadProcessor;

public class HostViews implements ViewResolver {

    private final SpringTemplateEngine engine = new SpringTemplateEngine();

    public HostViews(Supplier<Collection<TemplateHeadProcessor>> headProcessors) {
        var resolver = new ClassLoaderTemplateResolver();
        resolver.setPrefix("templates/");
        resolver.setSuffix(".html");
        resolver.setTemplateMode(TemplateMode.HTML);
        resolver.setCharacterEncoding("UTF-8");
        engine.setTemplateResolver(resolver);
        engine.addDialect(new HeadDialect(headProcessors));
    }

    @Override
    public Mono<View> resolveViewName(String viewName, Locale locale) {
        // Everything up to the last colon, including the plug-in name of a
        // "plugin:<name>:<template>" view, is dropped. Templates of different plug-ins therefore
        // share one classpath templates/ folder, while Halo looks a plugin: view up in that
        // plug-in's own resources.
        var template = viewName.substring(viewName.lastIndexOf(':') + 1);
        View view = (model, contentType, exchange) -> Mono.fromCallable(() -> {
                var context = new Context(locale, new HashMap<>(model));
                context.setVariable(RouterFunctions.REQUEST_ATTRIBUTE,
                    exchange.getAttribute(RouterFunctions.REQUEST_ATTRIBUTE));
                return engine.process(template, context);
            })
            .subscribeOn(Schedulers.boundedElastic())
            .flatMap(html -> {
                var response = exchange.getResponse();
                response.getHeaders().setContentType(new MediaType(MediaType.TEXT_HTML, StandardCharsets.UTF_8));
                return response.writeWith(Mono.just(
                    response.bufferFactory().wrap(html.getBytes(StandardCharsets.UTF_8))));
            });
        return Mono.just(view);
    }

    private static class HeadDialect extends AbstractProcessorDialect {
        private static final String HEAD_PROCESSED = "hostHeadProcessed";
        private final Supplier<Collection<TemplateHeadProcessor>> headProcessors;

        HeadDialect(Supplier<Collection<TemplateHeadProcessor>> headProcessors) {
            super("host", "host", 1000);
            this.headProcessors = headProcessors;
        }

        @Override
        public Set<IProcessor> getProcessors(String dialectPrefix) {
            return Set.of(new AbstractElementModelProcessor(TemplateMode.HTML, dialectPrefix, "head",
                false, null, false, 1000) {
                @Override
                protected void doProcess(ITemplateContext context, IModel model,
                                         IElementModelStructureHandler structureHandler) {
                    // The changed model is processed again, <head> included; the flag stops that
                    // second pass.
                    if (context.containsVariable(HEAD_PROCESSED)) {
                        return;
                    }
                    structureHandler.setLocalVariable(HEAD_PROCESSED, true);
                    IModel added = context.getModelFactory().createModel();
                    Flux.fromIterable(headProcessors.get())
                        .concatMap(processor -> processor.process(context, added, structureHandler))
                        .blockLast();
                    model.insertModel(model.size() - 1, added);
                }
            });
        }
    }
}
