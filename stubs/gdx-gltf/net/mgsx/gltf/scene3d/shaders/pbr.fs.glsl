// Default colour fragment shader of the gdx-gltf stand-in (stubs/gdx-gltf), which stands in for
// gdx-gltf because no registry reachable here serves it. Plain lighting: base colour factor,
// ambient, directional lights (shadowed through getShadow), point lights with a range falloff, fog.
// It writes linear colour unless manualGammaCorrectionFlag is defined. The project patches it at
// three exact markers: getShadow(), the lighting line in main() and the blending comment.
#ifdef GLSL3
#define varying in
#define texture2D texture
out vec4 out_FragColor;
#else
#define out_FragColor gl_FragColor
#endif

#ifdef GL_ES
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
#endif

varying vec3 v_position;
varying vec3 v_normal;
#ifdef colorFlag
varying vec4 v_color;
#endif

uniform vec4 u_cameraPosition;
uniform vec4 u_BaseColorFactor;
uniform vec2 u_MetallicRoughness;
#ifdef diffuseColorFlag
uniform vec4 u_diffuseColor;
#endif

#ifdef lightingFlag
uniform vec3 u_ambientCubemap[6];
#if numDirectionalLights > 0
struct DirectionalLight
{
	vec3 color;
	vec3 direction;
};
uniform DirectionalLight u_dirLights[numDirectionalLights];
#endif
#if numPointLights > 0
struct PointLight
{
	vec3 color;
	vec3 position;
	float intensity;
};
uniform PointLight u_pointLights[numPointLights];
#endif
#endif // lightingFlag

#ifdef fogFlag
uniform vec4 u_fogColor;
uniform vec3 u_fogEquation;
#endif

#ifdef blendedFlag
uniform float u_opacity;
#ifdef alphaTestFlag
uniform float u_alphaTest;
#endif
#endif

#ifdef shadowMapFlag
uniform sampler2D u_shadowTexture;
uniform float u_shadowPCFOffset;
uniform float u_shadowBias;
varying vec3 v_shadowMapUv;

// 1.0 where the point is lit: the depth map holds RGBA-packed depth (libGDX DepthShader).
float getShadowness(vec2 offset)
{
	const vec4 bitShifts = vec4(1.0, 1.0 / 255.0, 1.0 / 65025.0, 1.0 / 16581375.0);
	return step(v_shadowMapUv.z - u_shadowBias, dot(texture2D(u_shadowTexture, v_shadowMapUv.xy + offset), bitShifts));
}

float getShadow()
{
	return (//getShadowness(vec2(0,0)) +
			getShadowness(vec2(u_shadowPCFOffset, u_shadowPCFOffset)) +
			getShadowness(vec2(-u_shadowPCFOffset, u_shadowPCFOffset)) +
			getShadowness(vec2(u_shadowPCFOffset, -u_shadowPCFOffset)) +
			getShadowness(vec2(-u_shadowPCFOffset, -u_shadowPCFOffset))) * 0.25;
}
#endif // shadowMapFlag

struct PBRSurface
{
	vec3 diffuseColor;
	vec3 specularColor;
	float shininess;
};

// Normalised Blinn-Phong lobe for one light.
vec3 specularLobe(PBRSurface surface, vec3 n, vec3 l, vec3 v)
{
	float nh = max(dot(n, normalize(l + v)), 0.0);
	return surface.specularColor * pow(nh, surface.shininess) * (surface.shininess + 8.0) / 25.1327;
}

void main() {
	vec4 baseColor = u_BaseColorFactor;
#ifdef diffuseColorFlag
	baseColor *= u_diffuseColor;
#endif
#ifdef colorFlag
	baseColor *= v_color;
#endif
	float metallic = clamp(u_MetallicRoughness.x, 0.0, 1.0);
	float roughness = clamp(u_MetallicRoughness.y, 0.05, 1.0);
	PBRSurface pbrSurface;
	pbrSurface.diffuseColor = baseColor.rgb * (1.0 - metallic);
	pbrSurface.specularColor = mix(vec3(0.04), baseColor.rgb, metallic);
	pbrSurface.shininess = 2.0 / (roughness * roughness * roughness * roughness) - 2.0;

	vec3 n = normalize(v_normal);
	vec3 v = normalize(u_cameraPosition.xyz - v_position);
	vec3 ambientColor = vec3(0.0);
	vec3 f_diffuse = vec3(0.0);
	vec3 f_specular = vec3(0.0);
#ifdef lightingFlag
	vec3 squaredNormal = n * n;
	vec3 isPositive = step(0.0, n);
	vec3 irradiance = squaredNormal.x * mix(u_ambientCubemap[0], u_ambientCubemap[1], isPositive.x)
			+ squaredNormal.y * mix(u_ambientCubemap[2], u_ambientCubemap[3], isPositive.y)
			+ squaredNormal.z * mix(u_ambientCubemap[4], u_ambientCubemap[5], isPositive.z);
	ambientColor = irradiance * pbrSurface.diffuseColor;
#ifdef shadowMapFlag
	float lit = getShadow();
#else
	float lit = 1.0;
#endif
#if numDirectionalLights > 0
	for (int i = 0; i < numDirectionalLights; i++) {
		vec3 l = -normalize(u_dirLights[i].direction);
		vec3 radiance = u_dirLights[i].color * max(dot(n, l), 0.0) * lit;
		f_diffuse += radiance * pbrSurface.diffuseColor;
		f_specular += radiance * specularLobe(pbrSurface, n, l, v);
	}
#endif
#if numPointLights > 0
	// libGDX binds color * intensity; the intensity is the light's range.
	for (int i = 0; i < numPointLights; i++) {
		vec3 toLight = u_pointLights[i].position - v_position;
		float range = max(u_pointLights[i].intensity, 0.0001);
		float dist = length(toLight);
		vec3 l = toLight / max(dist, 0.0001);
		float falloff = clamp(1.0 - dist / range, 0.0, 1.0);
		vec3 radiance = u_pointLights[i].color / range * falloff * falloff * max(dot(n, l), 0.0);
		f_diffuse += radiance * pbrSurface.diffuseColor;
		f_specular += radiance * specularLobe(pbrSurface, n, l, v);
	}
#endif
#else
	ambientColor = pbrSurface.diffuseColor;
#endif // lightingFlag

	vec3 color = ambientColor + f_diffuse + f_specular;

#ifdef fogFlag
	float fogRamp = (length(u_cameraPosition.xyz - v_position) - u_fogEquation.x) / max(u_fogEquation.y - u_fogEquation.x, 0.0001);
	color = mix(color, u_fogColor.rgb, pow(clamp(fogRamp, 0.0, 1.0), u_fogEquation.z));
#endif
#ifdef manualGammaCorrectionFlag
	color = pow(color, vec3(1.0 / 2.2));
#endif
	float alpha = baseColor.a;
#ifdef blendedFlag
	alpha *= u_opacity;
#endif
	out_FragColor = vec4(color, alpha);

    // Blending and Alpha Test
#ifdef blendedFlag
#ifdef alphaTestFlag
	if (out_FragColor.a <= u_alphaTest)
		discard;
#endif
#else
	out_FragColor.a = 1.0;
#endif
}
